package com.lorlabex.privacy.impl.view;

import com.lorlabex.common.view.KGHintView;

/**
 * The privacy consent popup and its confirmation: a hint view with two buttons and linked documents
 * in its message.
 */
public class KGLocalPrivacyPopView extends KGHintView {
}
