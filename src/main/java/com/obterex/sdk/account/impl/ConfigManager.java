/*
 * Provides one shared holder for the SDK configuration and the country calling-code list, both
 * stored as strings in shared preferences. The configuration is kept in memory once setConfig is
 * called. Otherwise getConfig fills it on first use from the JSON saved by saveConfig, and falls
 * back to an empty FPConfig when nothing is saved. Saving and reading are separate steps:
 * saveConfig only writes the preference and does not touch the in-memory object, so saved JSON
 * reaches getConfig only while the in-memory value is null. The calling-code list is stored and
 * returned as raw JSON text, and DEFAULT_CSC is a built-in array in the same shape.
 */
package com.obterex.sdk.account.impl;

import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.impl.ConstantInternal.LoginType;
import com.obterex.sdk.account.impl.ConstantInternal.Shared;

import org.json.JSONObject;

public class ConfigManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ConfigManager instance;
    /**
     * Null until setConfig is called or getConfig loads it. getDefaultLoginType reads this field
     * directly rather than going through getConfig.
     */
    private FPConfig fpConfig;

    /**
     * Creates the instance on the first call and returns the same one afterwards; there is no
     * locking around the null check.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Replaces only the in-memory config and writes nothing to preferences, so once the in-memory
     * value is gone getConfig sees whatever saveConfig last stored, not this object. Passing null
     * makes the next getConfig reload from preferences.
     */
    public void setConfig(FPConfig fpConfig) {
        this.fpConfig = fpConfig;
    }

    public FPConfig getConfig() {
        // On the first call with no config set, load from the saved JSON, which yields null when
        // no text is stored.
        if (fpConfig == null) {
            fpConfig = getFpConfigCache();
        }

        // Still null means nothing was cached, so an FPConfig with its default field values is
        // created and kept. The method therefore never returns null, and the cache is not read
        // again while this object is held.
        if (fpConfig == null) {
            fpConfig = new FPConfig();
        }

        return fpConfig;
    }

    /**
     * Uses the field without loading the cache, so before any setConfig or getConfig call it
     * returns LoginType.KEY_LOGIN_TYPE_EMAIL (102), even when a saved config exists. 102 is the
     * LoginType value and differs from VerifyCode.KEY_LOGIN_TYPE_EMAIL (2).
     */
    public int getDefaultLoginType() {
        return this.fpConfig != null ? this.fpConfig.defaultLoginType : LoginType.KEY_LOGIN_TYPE_EMAIL;
    }

    public void saveConfig(String json) {
        // Logs the full JSON at debug level, then stores it under Shared.CONFIG_SP exactly as
        // given. The text is not parsed or checked here.
        FunLog.d("[ApiHelper|saveConfig] saveJson:*** {0} ***", json);
        FunSPref.putStr(FunSdk.getAppContext(), Shared.CONFIG_SP, json);
    }

    /**
     * Builds a new FPConfig from the JSON under Shared.CONFIG_SP on every call. It does not assign
     * the fpConfig field; that is left to getConfig.
     */
    public FPConfig getFpConfigCache() {
        String history = FunSPref.getStr(FunSdk.getAppContext(), Shared.CONFIG_SP);
        // A missing or empty entry returns null, which getConfig treats as no cache.
        if (TextUtils.isEmpty(history)) {
            return null;
        }

        // Logs the stored text at info level, so the whole saved config appears in the log each
        // time the cache is read.
        FunLog.i("[CnAccountInternal|getFpConfig] history:[{0}]", history);
        JSONObject jsonObject = FunJson.toJObject(history);

        // Fields are filled by parseFromResponseBodyData from the object FunJson produced, so the
        // saved text must have the layout that method reads.
        FPConfig fpConfig = new FPConfig();
        fpConfig.parseFromResponseBodyData(jsonObject);

        return fpConfig;
    }

    public void saveCscList(String cscJson) {
        // Stores the calling-code list as raw JSON under Shared.CSC_COUNTRY_SP, replacing any
        // earlier list, after logging the full text at debug level.
        FunLog.d("[ApiHelper|saveCscList] saveJson:*** {0} ***", cscJson);
        FunSPref.putStr(FunSdk.getAppContext(), Shared.CSC_COUNTRY_SP, cscJson);
    }

    public String getFpCscList() {
        // Returns the stored text, or an empty string when nothing has been saved. It does not
        // fall back to DEFAULT_CSC, so callers must check for the empty case themselves.
        return FunSPref.getStr(FunSdk.getAppContext(), Shared.CSC_COUNTRY_SP, "");
    }

    public static final String DEFAULT_CSC = "[{\"csc\":\"244\",\"name\":\"Angola\"}," +
            "{\"csc\":\"93\",\"name\":\"Afghanistan\"}," +
            "{\"csc\":\"355\",\"name\":\"Albania\"}," +
            "{\"csc\":\"213\",\"name\":\"Algeria\"},"+
            "{\"csc\":\"376\",\"name\":\"Andorra\"}," +
            "{\"csc\":\"1264\",\"name\":\"Anguilla\"}," +
            "{\"csc\":\"1268\",\"name\":\"Antigua and Barbuda\"}," +
            "{\"csc\":\"54\",\"name\":\"Argentina\"}," +
            "{\"csc\":\"374\",\"name\":\"Armenia\"}," +
            "{\"csc\":\"61\",\"name\":\"Australia\"}," +
            "{\"csc\":\"43\",\"name\":\"Austria\"},"+
            "{\"csc\":\"994\",\"name\":\"Azerbaijan\"},"+
            "{\"csc\":\"1242\",\"name\":\"The Bahamas\"},"+
            "{\"csc\":\"973\",\"name\":\"Bahrain\"},"+
            "{\"csc\":\"880\",\"name\":\"Bangladesh\"},"+
            "{\"csc\":\"1246\",\"name\":\"Barbados\"},"+
            "{\"csc\":\"375\",\"name\":\"Belarus\"},"+
            "{\"csc\":\"32\",\"name\":\"Belgium\"},"+
            "{\"csc\":\"501\",\"name\":\"Belize\"},"+
            "{\"csc\":\"229\",\"name\":\"Benin\"},"+
            "{\"csc\":\"1441\",\"name\":\"Bermuda\"},"+
            "{\"csc\":\"591\",\"name\":\"Bolivia\"},"+
            "{\"csc\":\"267\",\"name\":\"Botswana\"},"+
            "{\"csc\":\"55\",\"name\":\"Brazil\"},"+
            "{\"csc\":\"673\",\"name\":\"Brunei\"},"+
            "{\"csc\":\"359\",\"name\":\"Bulgaria\"},"+
            "{\"csc\":\"226\",\"name\":\"Burkina Faso\"},"+
            "{\"csc\":\"95\",\"name\":\"Myanmar\"},"+
            "{\"csc\":\"257\",\"name\":\"Burundi\"},"+
            "{\"csc\":\"237\",\"name\":\"Cameroon\"},"+
            "{\"csc\":\"1\",\"name\":\"Canada\"},"+
            "{\"csc\":\"1345\",\"name\":\"Cayman Islands\"},"+
            "{\"csc\":\"236\",\"name\":\"Central African Republic\"},"+
            "{\"csc\":\"235\",\"name\":\"Chad\"},"+
            "{\"csc\":\"56\",\"name\":\"Chile\"},"+
            "{\"csc\":\"86\",\"name\":\"China\"},"+
            "{\"csc\":\"57\",\"name\":\"Colombia\"},"+
            "{\"csc\":\"243\",\"name\":\"the DRC\"},"+
            "{\"csc\":\"682\",\"name\":\"Cook Islands\"},"+
            "{\"csc\":\"506\",\"name\":\"Costa Rica\"},"+
            "{\"csc\":\"53\",\"name\":\"Cuba\"},"+
            "{\"csc\":\"357\",\"name\":\"Cyprus\"},"+
            "{\"csc\":\"420\",\"name\":\"Czech Republic\"},"+
            "{\"csc\":\"45\",\"name\":\"Denmark\"},"+
            "{\"csc\":\"253\",\"name\":\"Djibouti\"},"+
            "{\"csc\":\"1809\",\"name\":\"Dominican Republic\"},"+
            "{\"csc\":\"593\",\"name\":\"Ecuador\"},"+
            "{\"csc\":\"20\",\"name\":\"Egypt\"},"+
            "{\"csc\":\"503\",\"name\":\"El Salvador\"},"+
            "{\"csc\":\"372\",\"name\":\"Estonia\"},"+
            "{\"csc\":\"251\",\"name\":\"Ethiopia\"},"+
            "{\"csc\":\"679\",\"name\":\"Fiji\"},"+
            "{\"csc\":\"358\",\"name\":\"Finland\"},"+
            "{\"csc\":\"33\",\"name\":\"France\"},"+
            "{\"csc\":\"594\",\"name\":\"French Guiana\"},"+
            "{\"csc\":\"241\",\"name\":\"Gabon\"},"+
            "{\"csc\":\"220\",\"name\":\"The Gambia\"},"+
            "{\"csc\":\"995\",\"name\":\"Georgia\"},"+
            "{\"csc\":\"49\",\"name\":\"Germany\"},"+
            "{\"csc\":\"233\",\"name\":\"Ghana\"},"+
            "{\"csc\":\"350\",\"name\":\"Gibraltar\"},"+
            "{\"csc\":\"30\",\"name\":\"Greece\"},"+
            "{\"csc\":\"1473\",\"name\":\"Grenada\"},"+
            "{\"csc\":\"1671\",\"name\":\"Guam\"},"+
            "{\"csc\":\"502\",\"name\":\"Guatemala\"},"+
            "{\"csc\":\"224\",\"name\":\"Guinea\"},"+
            "{\"csc\":\"592\",\"name\":\"Guyana\"},"+
            "{\"csc\":\"509\",\"name\":\"Haiti\"},"+
            "{\"csc\":\"504\",\"name\":\"Honduras\"},"+
            "{\"csc\":\"852\",\"name\":\"Hong Kong\"},"+
            "{\"csc\":\"36\",\"name\":\"Hungary\"},"+
            "{\"csc\":\"354\",\"name\":\"Iceland\"},"+
            "{\"csc\":\"91\",\"name\":\"India\"},"+
            "{\"csc\":\"62\",\"name\":\"Indonesia\"},"+
            "{\"csc\":\"98\",\"name\":\"Iran\"},"+
            "{\"csc\":\"964\",\"name\":\"Iraq\"},"+
            "{\"csc\":\"353\",\"name\":\"Ireland\"},"+
            "{\"csc\":\"972\",\"name\":\"Israel\"},"+
            "{\"csc\":\"39\",\"name\":\"Italy\"},"+
            "{\"csc\":\"225\",\"name\":\"C\u00f4te d'Ivoire\"},"+
            "{\"csc\":\"1876\",\"name\":\"Jamaica\"},"+
            "{\"csc\":\"81\",\"name\":\"Japan\"},"+
            "{\"csc\":\"962\",\"name\":\"Jordan\"},"+
            "{\"csc\":\"855\",\"name\":\"Cambodia\"},"+
            "{\"csc\":\"7\",\"name\":\"Kazakhstan\"},"+
            "{\"csc\":\"254\",\"name\":\"Kenya\"},"+
            "{\"csc\":\"82\",\"name\":\"South Korea\"},"+
            "{\"csc\":\"965\",\"name\":\"Kuwait\"},"+
            "{\"csc\":\"996\",\"name\":\"Kyrgyzstan\"},"+
            "{\"csc\":\"856\",\"name\":\"Laos\"},"+
            "{\"csc\":\"371\",\"name\":\"Latvia\"},"+
            "{\"csc\":\"961\",\"name\":\"Lebanon\"},"+
            "{\"csc\":\"266\",\"name\":\"Lesotho\"},"+
            "{\"csc\":\"231\",\"name\":\"Liberia\"},"+
            "{\"csc\":\"218\",\"name\":\"Libya\"},"+
            "{\"csc\":\"423\",\"name\":\"Liechtenstein\"},"+
            "{\"csc\":\"370\",\"name\":\"Lithuania\"},"+
            "{\"csc\":\"352\",\"name\":\"Luxembourg\"},"+
            "{\"csc\":\"853\",\"name\":\"Macao\"},"+
            "{\"csc\":\"261\",\"name\":\"Madagascar\"},"+
            "{\"csc\":\"265\",\"name\":\"Malawi\"},"+
            "{\"csc\":\"60\",\"name\":\"Malaysia\"},"+
            "{\"csc\":\"960\",\"name\":\"Maldives\"},"+
            "{\"csc\":\"223\",\"name\":\"Mali\"},"+
            "{\"csc\":\"356\",\"name\":\"Malta\"},"+
            "{\"csc\":\"1670\",\"name\":\"Mariana Islands\"},"+
            "{\"csc\":\"596\",\"name\":\"Martinique\"},"+
            "{\"csc\":\"230\",\"name\":\"Mauritius\"},"+
            "{\"csc\":\"52\",\"name\":\"Mexico\"},"+
            "{\"csc\":\"373\",\"name\":\"Moldova\"},"+
            "{\"csc\":\"377\",\"name\":\"Monaco\"},"+
            "{\"csc\":\"976\",\"name\":\"Mongolia\"},"+
            "{\"csc\":\"1664\",\"name\":\"Montserrat\"},"+
            "{\"csc\":\"212\",\"name\":\"Morocco\"},"+
            "{\"csc\":\"258\",\"name\":\"Mozambique\"},"+
            "{\"csc\":\"264\",\"name\":\"Namibia\"},"+
            "{\"csc\":\"674\",\"name\":\"Nauru\"},"+
            "{\"csc\":\"977\",\"name\":\"Nepal\"},"+
            "{\"csc\":\"599\",\"name\":\"Netherlands Antilles\"},"+
            "{\"csc\":\"31\",\"name\":\"Netherlands\"},"+
            "{\"csc\":\"64\",\"name\":\"New Zealand\"},"+
            "{\"csc\":\"505\",\"name\":\"Nicaragua\"},"+
            "{\"csc\":\"227\",\"name\":\"Niger\"},"+
            "{\"csc\":\"234\",\"name\":\"Nigeria\"},"+
            "{\"csc\":\"850\",\"name\":\"North Korea\"},"+
            "{\"csc\":\"47\",\"name\":\"Norway\"},"+
            "{\"csc\":\"968\",\"name\":\"Oman\"},"+
            "{\"csc\":\"92\",\"name\":\"Pakistan\"},"+
            "{\"csc\":\"507\",\"name\":\"Panama\"},"+
            "{\"csc\":\"675\",\"name\":\"Papua New Guinea\"},"+
            "{\"csc\":\"595\",\"name\":\"Paraguay\"},"+
            "{\"csc\":\"51\",\"name\":\"Peru\"},"+
            "{\"csc\":\"63\",\"name\":\"Philippines\"},"+
            "{\"csc\":\"48\",\"name\":\"Poland\"},"+
            "{\"csc\":\"689\",\"name\":\"French Polynesia\"},"+
            "{\"csc\":\"351\",\"name\":\"Portugal\"},"+
            "{\"csc\":\"1787\",\"name\":\"Puerto Rico\"},"+
            "{\"csc\":\"974\",\"name\":\"Qatar\"},"+
            "{\"csc\":\"262\",\"name\":\"R\u00e9union\"},"+
            "{\"csc\":\"40\",\"name\":\"Romania\"},"+
            "{\"csc\":\"7\",\"name\":\"Russia\"},"+
            "{\"csc\":\"1784\",\"name\":\"Saint Vincent and the Grenadines\"},"+
            "{\"csc\":\"684\",\"name\":\"American Samoa\"},"+
            "{\"csc\":\"685\",\"name\":\"Samoa\"},"+
            "{\"csc\":\"378\",\"name\":\"San Marino\"},"+
            "{\"csc\":\"239\",\"name\":\"Sao Tome and Principe\"},"+
            "{\"csc\":\"966\",\"name\":\"Saudi Arabia\"},"+
            "{\"csc\":\"221\",\"name\":\"Senegal\"},"+
            "{\"csc\":\"248\",\"name\":\"Seychelles\"},"+
            "{\"csc\":\"232\",\"name\":\"Sierra Leone\"},"+
            "{\"csc\":\"65\",\"name\":\"Singapore\"},"+
            "{\"csc\":\"421\",\"name\":\"Slovakia\"},"+
            "{\"csc\":\"386\",\"name\":\"Slovenia\"},"+
            "{\"csc\":\"677\",\"name\":\"Solomon Islands\"},"+
            "{\"csc\":\"252\",\"name\":\"Somalia\"},"+
            "{\"csc\":\"27\",\"name\":\"South Africa\"},"+
            "{\"csc\":\"34\",\"name\":\"Spain\"},"+
            "{\"csc\":\"94\",\"name\":\"Sri Lanka\"},"+
            "{\"csc\":\"1758\",\"name\":\"Saint Lucia\"},"+
            "{\"csc\":\"249\",\"name\":\"Sudan\"},"+
            "{\"csc\":\"597\",\"name\":\"Suriname\"},"+
            "{\"csc\":\"268\",\"name\":\"Eswatini\"},"+
            "{\"csc\":\"46\",\"name\":\"Sweden\"},"+
            "{\"csc\":\"41\",\"name\":\"Switzerland\"},"+
            "{\"csc\":\"963\",\"name\":\"Syria\"},"+
            "{\"csc\":\"886\",\"name\":\"Taiwan\"},"+
            "{\"csc\":\"992\",\"name\":\"Tajikistan\"},"+
            "{\"csc\":\"255\",\"name\":\"Tanzania\"},"+
            "{\"csc\":\"66\",\"name\":\"Thailand\"},"+
            "{\"csc\":\"228\",\"name\":\"Togo\"},"+
            "{\"csc\":\"676\",\"name\":\"Tonga\"},"+
            "{\"csc\":\"1868\",\"name\":\"Trinidad and Tobago\"},"+
            "{\"csc\":\"216\",\"name\":\"Tunisia\"},"+
            "{\"csc\":\"90\",\"name\":\"Turkey\"},"+
            "{\"csc\":\"993\",\"name\":\"Turkmenistan\"},"+
            "{\"csc\":\"256\",\"name\":\"Uganda\"},"+
            "{\"csc\":\"380\",\"name\":\"Ukraine\"},"+
            "{\"csc\":\"971\",\"name\":\"United Arab Emirates\"},"+
            "{\"csc\":\"44\",\"name\":\"United Kingdom\"},"+
            "{\"csc\":\"1\",\"name\":\"United States\"},"+
            "{\"csc\":\"598\",\"name\":\"Uruguay\"},"+
            "{\"csc\":\"998\",\"name\":\"Uzbekistan\"},"+
            "{\"csc\":\"58\",\"name\":\"Venezuela\"},"+
            "{\"csc\":\"84\",\"name\":\"Vietnam\"},"+
            "{\"csc\":\"967\",\"name\":\"Yemen\"},"+
            "{\"csc\":\"263\",\"name\":\"Zimbabwe\"},"+
            "{\"csc\":\"260\",\"name\":\"Zambia\"},"+
            "{\"csc\":\"970\",\"name\":\"Palestine\"}]";
}
