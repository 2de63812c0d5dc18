/*
 * Bridges the game-facing account API to FPAccountSDK and the role manager. initialize turns a
 * JSON config into an FPInfo and picks the game area from the app id. It initializes both SDKs
 * only when the config differs from the last one applied. login runs an account switch with
 * session and then shows the role manager; the chosen account and role go back to the caller as
 * JSON. openUserCenter, bind and unBind rely on the current session or a LorlaBex id, and each
 * reports to an ObterexCallback.
 */
package com.obterex.sdk.account;

import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.interfaces.BIInterface;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.bi.BiUtil;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.role_management.FunRole;
import com.obterex.sdk.role_management.bean.Config;
import com.obterex.sdk.role_management.interfaces.OnRoleCallback;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.ui.account.user.SocialType;
import com.lorlabex.ui.account.user.SocialUserData;

import org.json.JSONObject;

/**
 * FunPlus帮助类
 */
public class ObterexFpHelper {

	/**
	 * Any failure of the reflective call, such as the class not being present, is ignored, so
	 * construction still succeeds.
	 */
	private ObterexFpHelper() {
		try {
			// 通过反射拉起FunBaseAgent的单例
			ReflectionUtils.invokeStaticMethod("com.obterex.sdk.fun.FunBaseAgent", "getInstance", null);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Serialized form of the last config applied. It is empty until the first initialize, and a
	 * serialized JSONObject is never empty, so the first call always proceeds.
	 */
	private String configJson = "";
	private static ObterexFpHelper instance;
	public static synchronized ObterexFpHelper getInstance() {
		if (instance == null)
			instance = new ObterexFpHelper();
		return instance;
	}

	public void initialize(JSONObject config) {
		Object lang = KGTools.getProperties("lang");
		String configLang = config.optString("lang");
		// 配置属性中的语言优先，其不是字符串时才使用传入的语言
		if(!TextUtils.isEmpty(configLang) && !(lang instanceof String)) {
			lang = configLang;
		}

		FPInfo info = new FPInfo();
		info.AppId = config.optString("app_id");
		info.ServerUrl = config.optString("base_server");
		info.ApiKey = config.optString("api_key");
		info.AppSecret = config.optString("app_secret");
		String apiIv = config.optString("api_iv");
		// getBytes uses the platform default charset. The raw string is kept as apiIv for the
		// change check and for the role config.
		info.ApiIV = apiIv.getBytes();
		info.lang = (String) lang;
		info.SmVAppid = config.optString("sm_app_id");
		info.SmVOrganization = config.optString("sm_organization");

		FPAccountAreaEnum gameArea = FPAccountAreaEnum.GLOBAL;
		// optString gives an empty string for a missing app_id. That matches no case and leaves
		// GLOBAL; only these four ids select CN.
		switch (info.AppId) {
			case "2062":
				gameArea = FPAccountAreaEnum.CN;
				break;
			case "2067":
				gameArea = FPAccountAreaEnum.CN;
				break;
			case "2075":
				gameArea = FPAccountAreaEnum.CN;
				break;

			case "2071":
				gameArea = FPAccountAreaEnum.CN;
				break;
		}
		info.gameArea = gameArea;

		// 判断配置是否更改过
		JSONObject configJsonSave = new JSONObject();
		JsonUtil.put(configJsonSave, "app_id", info.AppId);
		JsonUtil.put(configJsonSave, "base_server", info.ServerUrl);
		JsonUtil.put(configJsonSave, "api_key", info.ApiKey);
		JsonUtil.put(configJsonSave, "app_secret", info.AppSecret);
		JsonUtil.put(configJsonSave, "api_iv", apiIv);
		JsonUtil.put(configJsonSave, "lang", info.lang);
		JsonUtil.put(configJsonSave, "sm_app_id", info.SmVAppid);
		JsonUtil.put(configJsonSave, "sm_organization", info.SmVOrganization);
		String strConfig = configJsonSave.toString();
		// A repeat call with identical values returns here, so neither SDK is initialized again
		// and the BI listener is not set again.
		if (strConfig.equals(configJson)) {
			return;
		}
		configJson = strConfig;

		// 初始化SDK info
		FPAccountSDK.getInstance().init(info);
		// The role manager is bound to whatever activity is current at this moment.
		FunRole.getInstance().init(ContextUtils.getCurrentActivity(), new Config()
				.setServerUrl(info.ServerUrl)
				.setAppId(info.AppId)
				.setAppSecret(info.AppSecret)
				.setApiKey(info.ApiKey)
				.setApiIv(apiIv)
				.setLang(info.lang)
		);
		// 监听角色中心的bi
		handleUserCenterBi();
	}

	/**
	 * 监听角色中心的bi
	 */
	private void handleUserCenterBi() {
		// Each event from the base SDK is forwarded to ObterexBi with its detail parsed as JSON.
		// Any error is logged and swallowed, so the code invoking the callback sees no exception.
		FunSdk.setBiInterface(new BIInterface() {
			@Override
			public void onBiCallback(String event, String detail) {
				KGLog.d(ObterexAccount.LOG_TAG, "onBiCallback: event= " + event + "\t detail= " + detail);
				try {
					ObterexBi.getInstance().traceEvent(event, JsonUtil.buildJSONObject(detail));

				} catch (Throwable e) {
					KGLog.d(ObterexAccount.LOG_TAG, "onBiCallback ", e);
				}
			}
		});
	}

	public void login(ObterexCallback callback) {
		// One Callback object serves both stages. As an FPAccountVerifyCallback it receives the
		// account, and it is also handed to the role manager as the role callback.
		FPAccountSDK.getInstance().switchAccountWithSession(new Callback() {
			@Override
			public void onSuccess(FPUser user) {
				com.obterex.sdk.role_management.bean.FPUser roleUser =
						new com.obterex.sdk.role_management.bean.FPUser();
				roleUser.setFpUid(user.fpUid);
				roleUser.setAccountName(user.displayName);
				roleUser.setSessionKey(user.sessionKey);
				// The session's fpid, or -1 if it is missing, marks which role is currently logged
				// in.
				roleUser.setLoggedRoleId(getFpid());

				// Passing this lets the role manager report back through the role callbacks of the
				// same object.
				FunRole.getInstance().showRoleManager(ContextUtils.getCurrentActivity(), roleUser, this);
			}

			@Override
			public void onFail(int errorCode) {
				callback.onError(ObterexError.LoginFailed);
			}

			@Override
			public void onSwitchAccount() {
				// Switches without a session and reuses this callback, so a successful switch
				// opens the role manager again.
				FPAccountSDK.getInstance().switchAccount(this);
			}

			@Override
			public void onSwitchRole(long fpid, com.obterex.sdk.role_management.bean.FPUser rmUser) {
				// A zero fpid, a missing user or a zero account uid is reported as a cancel, not
				// as a failure.
				if (fpid == 0 || rmUser == null || rmUser.getFpUid() == 0) {
					onCancel();
					return;
				}
				// 记录上次使用
				BiUtil.saveLastUse();
				// Ids are written as strings; for example, uid 42 and fpid 7 become "42" and "7".
				JSONObject jsonObject = new JSONObject();
				JsonUtil.put(jsonObject, "uid", rmUser.getFpUid() + "");
				JsonUtil.put(jsonObject, "access_token", rmUser.getSessionKey());

				JsonUtil.put(jsonObject, "fpid", fpid + "");

				JsonUtil.put(jsonObject, "name", rmUser.getAccountName());

				callback.onSuccess(jsonObject);
			}

			@Override
			public void onCancel() {
				callback.onError(ObterexError.UserCanceledAction);
			}
		});

	}

	public void openUserCenter() {
		// When no LorlaBex social info is cached, it is fetched first. A fetch error opens
		// nothing. The runnable re-reads the info because the value captured here is null in that
		// path.
		SocialUserData userData = ObterexAccount.getInstance().getSession().getSocialInfo(SocialType.LorlaBex);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SocialUserData userData = ObterexAccount.getInstance().getSession().getSocialInfo(SocialType.LorlaBex);
				if (userData != null && userData.isBinding()) {
					try {
						// A non-numeric social id throws here, and the center is simply not
						// opened.
						long kgUid = Long.parseLong(userData.getSocialId());
						FPAccountSDK.getInstance().openUserCenter(kgUid, getFpid());

					} catch (Exception ignore) {
					}
				}
			}
		};
		if (userData == null) {
			ObterexAccount.getInstance().getCurrentUserSocialInfo(new RequestHelper.OnRequestListener() {
				@Override
				public void onSuccess(JSONObject response) {
					ThreadUtil.runOnUI(runnable);
				}

				@Override
				public void onError(ObterexError error) {
				}
			});
		} else {
			runnable.run();
		}
	}

	/**
	 * id 的格式为 kg:kgUid
	 */
	public void unBind(String id, ObterexCallback callback) {
		// Example: "kg:12345" gives 12345. A missing prefix, an unparseable number or 0 all end in
		// LorlaBexLoginFailed.
		long kgUid = 0;
		if (!TextUtils.isEmpty(id) && id.startsWith("kg:")) {
			String kgUidText = id.replaceFirst("kg:", "");
			try {
				kgUid = Long.parseLong(kgUidText);
			} catch (Exception ignore) {
			}
		}
		if (kgUid != 0) {
			FPAccountSDK.getInstance().verifyAccount(kgUid, new FPAccountVerifyCallback() {
				@Override
				public void onSuccess(FPUser fpUser) {
					if (fpUser != null) {
						JSONObject object = new JSONObject();
						// Unlike bind and login, uid is stored here as a number, not a string.
						JsonUtil.put(object, "uid", Long.valueOf(fpUser.fpUid));
						callback.onSuccess(object);
					} else {
						// A null user is handled as a failure and ends in LorlaBexAuthFailed.
						onFail(-1);
					}
				}

				@Override
				public void onFail(int errorCode) {
					callback.onError(ObterexError.LorlaBexAuthFailed);
				}
			});
		} else {
			callback.onError(ObterexError.LorlaBexLoginFailed);
		}
	}

	public void bind(String id, ObterexCallback callback) {
		// The role sent for binding carries the current game user's name and avatar.
		FPRole fpRole = new FPRole();
		fpRole.nickName = ContextUtils.getCurrentUser().getGameUserName();
		fpRole.avatar = ContextUtils.getCurrentUser().getGameUserAvatar();
		FPAccountSDK.getInstance().bind(fpRole, new FPAccountVerifyCallback() {
			@Override
			public void onSuccess(FPUser user) {
				JSONObject jsonObject = new JSONObject();
				JsonUtil.put(jsonObject, "uid", user.fpUid + "");
				JsonUtil.put(jsonObject, "access_token", user.sessionKey);
				JsonUtil.put(jsonObject, "name", user.displayName);
				callback.onSuccess(jsonObject);
			}

			@Override
			public void onFail(int errorCode) {
				callback.onError(ObterexError.LoginFailed);
			}
		});
	}

	private long getFpid() {
		try {
			// Parsed as long, as fpids are elsewhere; a missing or unparseable fpid gives -1.
			return Long.parseLong(ObterexAccount.getInstance().getSession().getFpid());
		} catch (Exception ignore) {
			return -1;
		}
	}

	/**
	 * Joins both callback interfaces so login can hand a single anonymous object to FPAccountSDK
	 * and to FunRole.
	 */
	interface Callback extends OnRoleCallback, FPAccountVerifyCallback {
	}
}
