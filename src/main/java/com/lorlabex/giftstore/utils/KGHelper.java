/*
 * Holds three separate tasks. handlePaySucceedPush finishes a paid purchase begun in
 * BuyProcessUtil.pay: it removes the stored entry, closes the mask and redraws whichever store
 * windows are open. gotoPay only sends a callback to the game. downloadResourceZipIfNeed compares
 * the first listed package with the stored package id and version, then downloads and unpacks on a
 * worker thread. The result is applied on the UI thread, and setResourceReady is called on every
 * path, success or failure, so that steps waiting for resources go on.
 */
package com.lorlabex.giftstore.utils;

import android.content.Context;

import com.lorlabex.giftstore.KGApi;
import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.ResourceVersion;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.views.KGGiftStoreView;
import com.lorlabex.giftstore.views.KGPopView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.widget.KGMaskView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The store's background steps: the resource package, the end of a paid purchase, and the way to
 * the game's top-up.
 */
public class KGHelper {

    /**
     * After the success push and the refresh: the purchase kept for the product is dropped, the
     * mask closes and the open window is redrawn with the refreshed data.
     */
    public void handlePaySucceedPush(String iapType, String iapId) {
        KGConfig config = KGGiftStore.get().getConfig();
        // Looked up by the product id that pay() stored the entry under and sent to the game as
        // iap_id.
        PayParams cached = config.findAndRemovePayInfoOnCache(iapId);
        KGLog.i(KGGiftStore._TAG, "[KGHelper|handlePaySucceedPush]==> ", iapType, " ", iapId, " still on sale: ", config.findPayInfoOnCurrent(cached) != null);
        KGWindowManager.closeWindow(KGMaskView.class);
        // The store window and the popup are checked separately; either, both or neither may be
        // open.
        KGGiftStoreView store = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
        if (store != null) {
            store.hideLoading();
            store.notifyUIDataChanged();
        }
        KGPopView pop = KGWindowManager.getNativeWindow(KGPopView.class);
        if (pop != null) {
            pop.hideLoading();
            pop.notifyUIDataChanged();
        }
    }

    /** Asks the game to open its top-up ({"type":"gotoPay","go_to_type":...}). */
    public void gotoPay() {
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (callback == null) return;
        JSONObject data = JsonUtil.put("type", "gotoPay");
        // Assumes a config is loaded, unlike the callback, which is checked for null.
        JsonUtil.put(data, "go_to_type", KGGiftStore.get().getConfig().gotoType);
        JSONObject result = JsonUtil.put("code", 0);
        JsonUtil.put(result, "message", "ok");
        JsonUtil.put(result, "data", data);
        callback.onGiftStoreCallback(result);
    }

    /**
     * Downloads and unpacks the first listed resource package when it is another package or a
     * newer version than the one unpacked before; then, in any case, reports the resources ready.
     */
    public void downloadResourceZipIfNeed(final List<ResourceVersion> versions) {
        final KGConfig config = KGGiftStore.get().getConfig();
        // Only the first entry is considered; a null or empty list means no download.
        final ResourceVersion rv = versions == null || versions.isEmpty() ? null : versions.get(0);
        // When nothing is to be fetched, resources are reported ready at once, on the calling
        // thread.
        if (rv == null || !isNewer(rv, config)) {
            config.setResourceReady();
            return;
        }
        // The application context is captured for the worker, not the current activity.
        final Context context = KGTools.getAppContext();
        ThreadUtil.start(new Runnable() {
            @Override
            public void run() {
                boolean ok = download(context, config, rv);
                // Config fields and the ImgToUrl cache are only changed on the UI thread.
                ThreadUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            // The stored package id and version change only on success, so after a
                            // failure the next call tries again.
                            SPUtil.putStr(context, KGGiftStore.KEY_RESOURCE_VERSION, rv.version);
                            SPUtil.putStr(context, KGGiftStore.KEY_RESOURCE_PACKAGE_ID, rv.packageId);
                            config.currentResourceVersion = rv.version;
                            config.currentPackageId = rv.packageId;
                            // Cached urls may still point to the CDN for keys that are now local
                            // files.
                            ImgToUrl.clearCache();
                        }
                        // Called even when the download failed; images then come from the CDN or
                        // from files unpacked earlier.
                        config.setResourceReady();
                    }
                });
            }
        });
    }

    private static boolean isNewer(ResourceVersion rv, KGConfig config) {
        // Another package id always counts as newer, whatever its version; a null current id does
        // too.
        if (!rv.packageId.equals(config.currentPackageId)) return true;
        try {
            // Compared as numbers, so "10" beats "9", which a plain string comparison would not
            // give.
            return Long.parseLong(rv.version) > Long.parseLong(config.currentResourceVersion);
        } catch (NumberFormatException e) {
            // Reached when either version is not numeric, or the current one is null: then any
            // difference counts as newer, so "v1" against a current "v2" downloads too.
            return !rv.version.equals(config.currentResourceVersion);
        }
    }

    private static boolean download(Context context, KGConfig config, ResourceVersion rv) {
        // The zip is named after the package id, inside a temporary folder under the cache dir.
        File tmp = new File(context.getCacheDir(), KGGiftStore.ZIP_DIR_TMP);
        File zip = new File(tmp, rv.packageId + ".zip");
        File target = ImgToUrl.resourceDir();
        try {
            tmp.mkdirs();
            // A full url is used as it is; otherwise the path is appended to cdnPath4Zip, or to an
            // empty string when that is null.
            String url = rv.path.contains("://") ? rv.path : (config.cdnPath4Zip == null ? "" : config.cdnPath4Zip) + rv.path;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // The whole body is saved before unpacking; an HTTP error status makes getInputStream
            // throw, which ends in the catch below.
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(zip)) {
                in.transferTo(out);
            }
            // Unpacked over what is already there: files in the zip replace existing ones, and
            // others stay.
            target.mkdirs();
            try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    File file = new File(target, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Creates folders for entries whose directory entry was not listed before
                    // them.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // On a ZipInputStream this copies only the current entry's bytes.
                        in.transferTo(out);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            KGLog.w(KGGiftStore._TAG, "[KGHelper|downloadResourceZipIfNeed]==> download failed: " + rv.path, e);
            return false;
        } finally {
            // Runs on success and on failure; the folder delete only succeeds once the zip is gone
            // and it is empty.
            zip.delete();
            tmp.delete();
        }
    }
}
