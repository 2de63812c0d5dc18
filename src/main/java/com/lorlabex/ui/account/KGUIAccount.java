/*
 * Builds a full-screen account dialog from KGUIAccountUserData, redraws it, and turns each tap
 * into a JSON event for the host's callback. initKGUIAccount stores the config and callback and
 * makes a new data object whose update listener redraws on the main thread. send depends on that
 * callback, so it must run before any tap. showUIAccountView creates the dialog and its content
 * column when none is showing, and render clears that column and rebuilds every control from the
 * data. text, button and row append to the column, and move shifts a just-added view into a
 * horizontal row.
 */
package com.lorlabex.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.ui.account.user.CurrentRoleListData;
import com.lorlabex.ui.account.user.KGUIAccountUserData;
import com.lorlabex.ui.account.user.KGUIStatus;
import com.lorlabex.ui.account.user.LorlaBexUserData;
import com.lorlabex.ui.account.user.RoleData;
import com.lorlabex.ui.account.user.SocialType;
import com.lorlabex.ui.account.user.SocialUserData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The LorlaBex multi-account panel: the LorlaBex accounts of this device, the selected account's
 * roles, the social bindings and the SDK's status. Each control sends its event ({eventCode,
 * parameters}) to the callback; the SDK answers with a status code and notifyUpdate, which draws the
 * panel again.
 */
public class KGUIAccount {
    /**
     * Eagerly made singleton handed out by getInstance.
     */
    private static final KGUIAccount instance = new KGUIAccount();
    /** The social platforms with their label and their bind, unbind and switch event codes. */
    private static final Object[][] SOCIAL = {
            {SocialType.Facebook, R.string.kg_ui_account__fb_account, 2001, 2002, 3001},
            {SocialType.Google, R.string.kg_ui_account__google_account, 2003, 2004, 3002},
            {SocialType.Wechat, R.string.kg_ui_account__wechat_account, 2005, 2006, 3003},
            {SocialType.VK, R.string.kg_ui_account__vk_account, 2007, 2008, 3004}};

    /**
     * Before init the data has a null base url, so getKGUIAccountData does not return null.
     */
    private KGUIAccountUserData kgUIAccountData = new KGUIAccountUserData(null);
    private JSONObject config;
    private KGUIAccountCallback callback;
    /**
     * panel and content are replaced together in showUIAccountView; render checks panel, but the
     * builder helpers use both unchecked, so they run only from render.
     */
    private Dialog panel;
    private LinearLayout content;

    public static KGUIAccount getInstance() {
        return instance;
    }

    /** cfg: {gameId, lang, pkgChannel, baseUrl, socialTypes}. */
    public void initKGUIAccount(JSONObject cfg, KGUIAccountCallback callback) {
        this.config = cfg;
        this.callback = callback;
        // optString falls back to null when the config has no baseUrl.
        this.kgUIAccountData = new KGUIAccountUserData(cfg.optString("baseUrl", null));
        this.kgUIAccountData.setOnUpdateListener(new Runnable() {
            @Override
            public void run() {
                // Updates may arrive on any thread; views are changed only on the main thread, so
                // off it the redraw is handed to ThreadUtil.runOnUI.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    render();
                } else {
                    ThreadUtil.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            render();
                        }
                    });
                }
            }
        });
    }

    public KGUIAccountUserData getKGUIAccountData() {
        return kgUIAccountData;
    }

    /** Shows the panel over the activity (a new one unless it is showing). */
    public void showUIAccountView(Activity activity) {
        // A dialog still showing is reused, so a second call only redraws; a dismissed one is
        // dropped with its column and built again on this activity.
        if (panel == null || !panel.isShowing()) {
            panel = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            content = new LinearLayout(activity);
            content.setId(R.id.kg_ui_account__content_area);
            content.setOrientation(LinearLayout.VERTICAL);
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.kg_ui_account__kg_account_list_item_padding_hor);
            content.setPadding(padding, padding, padding, padding);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            panel.setContentView(scroll);
        }
        // Drawn before show, so the dialog first appears with its content.
        render();
        panel.show();
    }

    private void render() {
        // Until the first showUIAccountView there is no column, so updates before then draw
        // nothing.
        if (panel == null) {
            return;
        }
        content.removeAllViews();
        KGUIAccountUserData data = kgUIAccountData;
        heading(R.string.kg_ui_account__account_manager, 0);
        TextView tips = text(statusText(data.getKGUIStatus()), R.id.kg_ui_account__tips);
        tips.setBackgroundColor(Color.rgb(255, 243, 205));
        // The tips box is hidden when statusText gives an empty string, as it does for any code it
        // does not list.
        tips.setVisibility(tips.length() == 0 ? View.GONE : View.VISIBLE);

        heading(R.string.kg_ui_account__account, R.id.kg_ui_account__logo_and_lorlabex);
        // Set to the account marked current, the last one if several are marked; while it stays
        // null the roles and binding section is skipped.
        LorlaBexUserData current = null;
        for (final LorlaBexUserData user : data.getKingsGroupsList()) {
            LinearLayout row = row();
            // The current account gets a filled dot and bold text; the others get an open dot and
            // a tap that sends 1004 with their uid.
            TextView name = text((user.isCurrent() ? "● " : "○ ") + user.getName() + "  " + string(R.string.kg_ui_account__level) + " " + user.getLevel(), 0);
            if (user.isCurrent()) {
                current = user;
                name.setId(R.id.kg_ui_account__kg_account_and_arrow);
                name.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                name.setOnClickListener(event(1004, "kgAccountId", user.getUid()));
            }
            move(name, row, 1);
            // The box has already toggled when onClick runs, so a checked box sends 1011 and an
            // unchecked one 1010. The render after send rebuilds it from isKeepLogin, so it shows
            // the data, not the tap.
            final CheckBox keep = new CheckBox(panel.getContext());
            keep.setText(string(R.string.kg_ui_account__keep_login) + " · " + user.getName());
            keep.setChecked(user.isKeepLogin());
            keep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(keep.isChecked() ? 1011 : 1010, "kgAccountId", user.getUid());
                }
            });
            row.addView(keep);
            Button remove = button("✕ " + user.getName(), 0);
            // Removing sends 1005 with the account's uid.
            remove.setOnClickListener(event(1005, "kgAccountId", user.getUid()));
            move(remove, row, 0);
        }
        // These three send only an event code, so send adds no parameters object.
        button(string(R.string.kg_ui_account__login_more_account), 0).setOnClickListener(event(1001));
        button(string(R.string.kg_ui_account__register_new_account), 0).setOnClickListener(event(1002));
        button(string(R.string.kg_ui_account__what_is_lorlabex), 0).setOnClickListener(event(1003));

        if (current != null) {
            CurrentRoleListData roles = data.getCurrentRoleListData();
            LinearLayout row = row();
            // A null role count is shown as 0.
            move(text(string(R.string.kg_ui_account__role_number) + ": " + (roles.getRoleNum() == null ? "0" : roles.getRoleNum()), R.id.kg_ui_account__role_count), row, 1);
            Button refresh = button(string(R.string.kg_ui_account__refresh), 0);
            // Refresh sends 1006 with the uid and token of the current account.
            refresh.setOnClickListener(event(1006, "kgAccountId", current.getUid(), "kgAccountToken", current.getToken()));
            move(refresh, row, 0);
            if (roles.getRoleList().isEmpty()) {
                // This notice goes into the column, not into a row.
                text(string(R.string.kg_ui_account__this_account_no_role), 0);
            }
            // Each role row is indented by this margin on both sides.
            int margin = panel.getContext().getResources().getDimensionPixelSize(R.dimen.kg_ui_account__kg_role_item_margin_hor);
            for (RoleData role : roles.getRoleList()) {
                row = row();
                row.setPadding(margin, 0, margin, 0);
                TextView name = move(text((role.getIsNow() == 1 ? "✓ " : "") + role.getPlayerName(), R.id.kg_ui_account__role_name), row, 1);
                move(text(string(R.string.kg_ui_account__king) + " #" + role.getKingdom(), R.id.kg_ui_account__role_king), row, 0);
                move(text("  " + string(R.string.kg_ui_account__level) + " " + role.getCityLevel(), R.id.kg_ui_account__role_level), row, 0);
                // The role with isNow 1 is ticked and has no tap; each other role sends 1007 with
                // its fpid and the current account's uid, token, name and level.
                if (role.getIsNow() != 1) {
                    name.setOnClickListener(event(1007, "fpid", role.getFpid(), "kgAccountId", current.getUid(), "kgAccountToken", current.getToken(),
                            "kgAccountName", current.getName(), "kgAccountLevel", current.getLevel()));
                }
            }
            // The bind button appears only while the LorlaBex social data is not bound.
            if (data.getSocialUserDataByType(SocialType.LorlaBex).isBinding()) {
                text(string(R.string.kg_ui_account__having_been_bound), 0);
            } else {
                button(string(R.string.kg_ui_account__bind_current_role), R.id.kg_ui_account__one_key_binding)
                        .setOnClickListener(event(1008, "kgAccountId", current.getUid(), "kgAccountToken", current.getToken(),
                                "kgAccountName", current.getName(), "kgAccountLevel", current.getLevel()));
            }
        }
        // Shown whether or not an account is current.
        button(string(R.string.kg_ui_account__start_new_game), R.id.kg_ui_account__start_new_game).setOnClickListener(event(1009));

        View divider = new View(panel.getContext());
        divider.setId(R.id.kg_ui_account__other_platform_top_divider);
        divider.setBackgroundColor(Color.GRAY);
        // A full-width divider 2 pixels high.
        content.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        heading(R.string.kg_ui_account__other_platform_account, R.id.kg_ui_account__other_platform);
        // Each entry holds type, label, bind, unbind and switch codes in that order. An unbound
        // Facebook shows a button sending 2001; a bound one sends 2002 with its socialId.
        // Switching always sends 3001.
        for (Object[] social : SOCIAL) {
            SocialUserData socialData = data.getSocialUserDataByType((SocialType) social[0]);
            if (!isShown((SocialType) social[0])) {
                continue;
            }
            String label = string((Integer) social[1]);
            LinearLayout row = row();
            move(text(label + ": " + string(socialData.isBinding() ? R.string.kg_ui_account__having_been_bound : R.string.kg_ui_account__not_bound), 0), row, 1);
            Button bind = button(string(socialData.isBinding() ? R.string.kg_ui_account__unbind : R.string.kg_ui_account__bind) + " · " + label, 0);
            bind.setOnClickListener(socialData.isBinding() ? event((Integer) social[3], "socialId", socialData.getSocialId()) : event((Integer) social[2]));
            move(bind, row, 0);
            Button change = button(string(R.string.kg_ui_account__switch_account) + " · " + label, 0);
            change.setOnClickListener(event((Integer) social[4]));
            move(change, row, 0);
        }
        LinearLayout row = row();
        row.setId(R.id.kg_ui_account__btn_container);
        move(button(string(R.string.kg_ui_account__faq), 0), row, 0).setOnClickListener(event(4001));
        move(button(string(R.string.kg_ui_account__contact_customer_service), 0), row, 0).setOnClickListener(event(4002));
        move(button(string(R.string.kg_ui_account__contact_the_game_moderator), 0), row, 0).setOnClickListener(event(4003));
        // Cancel only dismisses the dialog and sends no event; the dismissed panel makes the next
        // showUIAccountView build a new one.
        button(string(R.string.kg_ui_account__cancel), 0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.dismiss();
            }
        });
    }

    /** The platforms named in the config's socialTypes (all when it names none). */
    private boolean isShown(SocialType type) {
        // Names are compared to the enum's name ignoring case, so ["facebook","VK"] shows those
        // two. A missing config, a missing array or an empty array shows every platform.
        JSONArray types = config == null ? null : config.optJSONArray("socialTypes");
        if (types == null || types.length() == 0) {
            return true;
        }
        for (int i = 0; i < types.length(); i++) {
            if (type.name().equalsIgnoreCase(types.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** What the SDK's last status code says, with the code itself and, for a failure, its message (a success sets only the code). */
    private String statusText(KGUIStatus status) {
        int text;
        // Codes share texts where they share a label, such as 1101 and 2101; an unlisted code
        // returns "" at once.
        switch (status.getStatusCode()) {
            case 5001: text = R.string.kg_ui_account__dot; break;
            case 1101: case 2101: text = R.string.kg_ui_account__bind_succeed; break;
            case 1102: case 2102: text = R.string.kg_ui_account__bind_failed; break;
            case 1103: text = R.string.kg_ui_account__switch_role_failed; break;
            case 1104: text = R.string.kg_ui_account__role_list_refresh_hint; break;
            case 1105: text = R.string.kg_ui_account__switch_account_to; break;
            case 1106: text = R.string.kg_ui_account__register; break;
            case 1107: text = R.string.kg_ui_account__role_list_tips; break;
            case 1108: text = R.string.kg_ui_account__current_account_invalid_and_please_login_again; break;
            case 1109: text = R.string.kg_ui_account__open_succeed; break;
            case 1110: text = R.string.kg_ui_account__closed; break;
            case 1111: text = R.string.kg_ui_account__current_account_already_login; break;
            case 2103: text = R.string.kg_ui_account__unbind_succeed; break;
            case 2104: text = R.string.kg_ui_account__unbind_social_platform_failed; break;
            case 3101: text = R.string.kg_ui_account__switch_account_failed; break;
            default: return "";
        }
        // Only these failure codes append the message: 1102 with message "timeout" gives the
        // bind-failed text, then ": timeout (1102)", while 1101 gives the bind-succeeded text and
        // " (1101)".
        String message = Arrays.asList(1102, 1103, 2102, 2104, 3101).contains(status.getStatusCode()) ? status.getStatusMessage() : null;
        return string(text) + (message == null ? "" : ": " + message) + " (" + status.getStatusCode() + ")";
    }

    /** A control's click: the event with its parameters given as name, value pairs. */
    private View.OnClickListener event(final int eventCode, final String... parameters) {
        // The code and parameter values are captured when render runs, so a tap sends them as they
        // were at that redraw.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(eventCode, parameters);
            }
        };
    }

    private void send(int eventCode, String... parameters) {
        JSONObject event = new JSONObject();
        JsonUtil.put(event, "eventCode", eventCode);
        // Parameters alternate name and value, so send(1004, "kgAccountId", "42") builds an event
        // with eventCode 1004 and parameters {kgAccountId: "42"}.
        if (parameters.length > 0) {
            JSONObject values = new JSONObject();
            for (int i = 0; i < parameters.length; i += 2) {
                JsonUtil.put(values, parameters[i], parameters[i + 1]);
            }
            JsonUtil.put(event, "parameters", values);
        }
        callback.onKGUIAccountCallback(event);
        // the event may have changed what the panel shows without a status (a removed account)
        render();
    }

    /**
     * Strings resolve through the panel's context, so this needs the panel to exist.
     */
    private String string(int id) {
        return panel.getContext().getString(id);
    }

    /**
     * A heading is bold 18 sp text with the bind item margin above and below.
     */
    private TextView heading(int text, int id) {
        TextView view = text(string(text), id);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextSize(18);
        int margin = panel.getContext().getResources().getDimensionPixelSize(R.dimen.kg_ui_account__bind_and_unbind_item_margin_ver);
        view.setPadding(0, margin, 0, margin);
        return view;
    }

    /**
     * Each helper appends at the column's end, so the panel's order is the order of calls in
     * render; an id of 0 leaves the view without an id.
     */
    private TextView text(String text, int id) {
        TextView view = new TextView(panel.getContext());
        view.setText(text);
        view.setTextColor(Color.BLACK);
        if (id != 0) {
            view.setId(id);
        }
        content.addView(view);
        return view;
    }

    private Button button(String text, int id) {
        Button view = new Button(panel.getContext());
        view.setText(text);
        // Names and labels keep their case instead of being shown in capitals.
        view.setAllCaps(false);
        if (id != 0) {
            view.setId(id);
        }
        content.addView(view);
        return view;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(panel.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Only the top is padded, spacing the rows apart.
        int margin = panel.getContext().getResources().getDimensionPixelSize(R.dimen.kg_ui_account__kg_role_item_top_margin);
        row.setPadding(0, margin, 0, 0);
        content.addView(row);
        return row;
    }

    /** Moves a view just added to the panel into the row (weight 1 takes the row's free width). */
    private <V extends View> V move(V view, LinearLayout row, int weight) {
        // text and button have already put the view in the column; a view may have one parent, and
        // addView throws for a view that still has one, so it leaves the column first.
        content.removeView(view);
        // Weight 0 keeps the view's own width; weight 1 uses width 0 so the layout hands it the
        // remaining width.
        row.addView(view, new LinearLayout.LayoutParams(weight == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    /**
     * Receives each event JSON that send builds, on the thread of the tap.
     */
    public interface KGUIAccountCallback {
        void onKGUIAccountCallback(JSONObject jsonObject);
    }
}
