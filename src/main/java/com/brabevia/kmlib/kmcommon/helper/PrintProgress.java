/*
 * Stages of printing one page, as reported through onPrintProgress.
 */
package com.brabevia.kmlib.kmcommon.helper;

public enum PrintProgress {
    StartCopy, Success, Failed
}
