/*
 * Adds no members, so all of its behavior is inherited from AbsWXCallbackActivity.
 */
package top.dorvefen.qy.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
