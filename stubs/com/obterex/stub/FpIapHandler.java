/*
 * Stand-in for the SDK's own in-app purchase servers that ObterexFpiapHelper calls, per project
 * (ObterexSdk.fpIapProjectName):
 *   POST /fpiap/products  project_name -> {"status":1,"data":{"products":[{"product_id","product_type"}...]}}
 *   POST /fpiap/orders    project_name, uid, product_id, product_type, signature, signed_data, amount,
 *                         currency_code ... -> the receipt checked and credited as PaymentHandler does:
 *                         {"status":1,"data":{...}} or {"status":0,"error":3002}
 * An unknown project gets {"status":0,"error":3003}.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public final class FpIapHandler implements HttpHandler {
    public static final String PATH = "/fpiap/";
    /** The projects: name to its products (id and type), as the play store lists them. */
    static final Map<String, String> PROJECTS = Map.of("example",
            "[{\"product_id\":\"gems_100\",\"product_type\":\"inapp\"},{\"product_id\":\"gems_500\",\"product_type\":\"inapp\"},"
                    + "{\"product_id\":\"vip_subscription_month\",\"product_type\":\"subs\"}]");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = StubServer.fields(StubServer.body(exchange));
        String products = PROJECTS.get(String.valueOf(fields.get("project_name")));
        String path = exchange.getRequestURI().getPath();
        if (products == null) {
            StubServer.reply(exchange, 200, "{\"status\":0,\"error\":3003}");
        } else if (path.equals(PATH + "products")) {
            StubServer.reply(exchange, 200, "{\"status\":1,\"data\":{\"products\":" + products + "}}");
        } else if (path.equals(PATH + "orders")) {
            JSONObject data = PaymentHandler.credit(fields, "obterexiap");
            StubServer.reply(exchange, 200, data == null ? "{\"status\":0,\"error\":3002}" : "{\"status\":1,\"data\":" + data + "}");
        } else {
            StubServer.reply(exchange, 404, "{\"status\":0}");
        }
    }
}
