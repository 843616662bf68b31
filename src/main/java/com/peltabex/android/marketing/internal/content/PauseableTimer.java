package com.peltabex.android.marketing.internal.content;

/**
 * The marketing SDK's timer for content that can be paused; nothing uses it yet.
 */
public class PauseableTimer {
}
