// Stand-in for the host browser core's download task description.
package com.tencent.tbs.common.jsapi;

public interface IDownloadParam {
    int getTaskId();

    String getFullFilePath();

    String getTaskUrl();
}
