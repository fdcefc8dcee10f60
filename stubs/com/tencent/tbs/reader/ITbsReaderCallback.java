// Stand-in for Tencent's TBS file reader SDK (licensed, not served): the reader's event callback.
package com.tencent.tbs.reader;

public interface ITbsReaderCallback {
    void onCallBackAction(Integer actionType, Object args, Object extra);
}
