/*
 * Sets up a small game screen and connects ObterexSdk to it. onCreate shows a plain text view and
 * points the config, passport and payment endpoints at the StubServer host. It then sets the
 * channel and language, registers a deep-link listener and installs the SDK with the game id and
 * key, printing each callback. Each lifecycle override calls super first and then hands the same
 * event to ObterexSdk, so the SDK sees starts, pauses, results and new intents in the Activity's
 * own order. Permission results go to KGPermissions instead.
 */
package com.obterex.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.lorlabex.tools.KGPermissions;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.stub.StubServer;
import com.unity3d.player.UnityPlayer;

/**
 * The game's part: a plain game Activity that sets the SDK up against the stand-in server, installs it and
 * forwards its lifecycle, as a game must.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Read from the example.game system property, with 10001 when the property is unset.
     */
    public static final String GAME_ID = System.getProperty("example.game", "10001");
    /**
     * The key is looked up in StubServer.GAMES by that id; an id absent from the map gives an
     * empty key rather than null, so install still receives a String.
     */
    public static final String GAME_KEY = StubServer.GAMES.getOrDefault(GAME_ID, "");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView surface = new TextView(this);
        surface.setText("Example game");
        surface.setGravity(Gravity.CENTER);
        surface.setBackgroundColor(Color.rgb(30, 60, 90));
        surface.setTextColor(Color.WHITE);
        setContentView(surface);
        // Set before the SDK is configured and installed, so code that reads
        // UnityPlayer.currentActivity during those calls finds this activity.
        UnityPlayer.currentActivity = this;

        // All three endpoints below take the same host, so one server answers config, passport and
        // payment requests.
        String server = StubServer.get().host();
        ObterexSdk.setDebugLog(true);
        ObterexSdk.setSDKConfigServerEndpoint(server);
        ObterexSdk.setSDKPassportServerEndpoint(server);
        ObterexSdk.setSDKPaymentServerEndpoint(server);
        ObterexSdk.setGamePackageChannel(System.getProperty("example.channel", "googleplay"));
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.English);
        ObterexSdk.registerDeepLinkURLListener(url -> System.out.println("callback OnReceiveDeepLinkURL(" + url + ")"));
        // Installed only after the endpoints, channel, language and deep-link listener are in
        // place.
        ObterexSdk.install(this, GAME_ID, GAME_KEY, new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                System.out.println("callback install.onSuccess()");
            }

            @Override
            public void onError(ObterexError error) {
                System.out.println("callback install.onError(" + error + ")");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ObterexSdk.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ObterexSdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ObterexSdk.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ObterexSdk.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObterexSdk.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ObterexSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        KGPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // first created the activity.
        setIntent(intent);
        ObterexSdk.onNewIntent(intent);
    }
}
