/*
 * Adds nothing of its own; all behaviour comes from WxBaseActivity.
 */
package com.belribex.templateandroid;

import com.belribex.template.WxBaseActivity;

public class WXEntryActivity extends WxBaseActivity {
}
