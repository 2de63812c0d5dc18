package com.lorlabex.giftstore.utils;

import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.workflow.WorkFlow;

import org.json.JSONObject;

/**
 * The steps the store runs after its data arrived: popup data once the resources are ready, the
 * entrance icon, the wait until both game and resources are ready, then the tips.
 */
public class WorkNodeFactory {

    /** Tells the game, once the resources are ready, whether the store pops up ({"type":"popup"}). */
    public WorkFlow.WorkNode buildCallbackPopupDataWorkNode() {
        return new WorkFlow.WorkNode() {
            @Override
            public void onWork(final WorkFlow flow) {
                final KGConfig config = KGGiftStore.get().getConfig();
                config.setPopupReadyListener(new KGConfig.OnReadyListener() {
                    @Override
                    public void onReady() {
                        if (KGGiftStore.get().getCallback() != null) {
                            JSONObject data = JsonUtil.put("type", "popup");
                            JsonUtil.put(data, "popup", config.popup);
                            JsonUtil.put(data, "has_popup_data", config.findPopupTabInfo() != null);
                            JSONObject result = JsonUtil.put("code", 0);
                            JsonUtil.put(result, "message", "ok");
                            JsonUtil.put(result, "data", data);
                            KGGiftStore.get().getCallback().onGiftStoreCallback(result);
                        }
                    }
                });
                flow.next();
            }
        };
    }

    public WorkFlow.WorkNode buildCallbackInitDataWorkNode() {
        return new WorkFlow.WorkNode() {
            @Override
            public void onWork(WorkFlow flow) {
                KGGiftStore.get().callbackInitData();
                flow.next();
            }
        };
    }

    /**
     * Goes on once both the game and the resources are ready. The ready listener hears either of
     * them, so each call checks again.
     */
    public WorkFlow.WorkNode buildCheckIsReady() {
        return new WorkFlow.WorkNode() {
            @Override
            public void onWork(final WorkFlow flow) {
                KGConfig config = KGGiftStore.get().getConfig();
                if (config.isReady()) {
                    flow.next();
                    return;
                }
                final WorkFlow.WorkNode node = this;
                config.setOnReadyListener(new KGConfig.OnReadyListener() {
                    @Override
                    public void onReady() {
                        ThreadPools.postToUI(new Runnable() {
                            @Override
                            public void run() {
                                node.onWork(flow);
                            }
                        });
                    }
                });
            }
        };
    }

    public WorkFlow.WorkNode buildCallbackTipsWorkNode() {
        return new WorkFlow.WorkNode() {
            @Override
            public void onWork(WorkFlow flow) {
                KGConfig config = KGGiftStore.get().getConfig();
                ThreadPools.getInstance().getMainHandler().removeCallbacks(config.tipsTask);
                ThreadPools.getInstance().getMainHandler().post(config.tipsTask);
                flow.next();
            }
        };
    }
}
