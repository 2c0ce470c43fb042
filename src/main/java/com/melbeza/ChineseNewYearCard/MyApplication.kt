/*
 * Declares a log tag constant that only code in this file can see.
 */
package com.melbeza.ChineseNewYearCard

private const val LOG_TAG = "MyApplication"
