/*
 * Inherits all handling from WXEntryActivity; only the class name differs.
 */
package com.zalronix.wxapi

class WXPayEntryActivity : WXEntryActivity()
