// Stand-in for the business platform (not the platform's code): what a period-close check item
// gives back: pass or fail, its messages, and the view (with its query) that shows the problems.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
    private boolean isSuccess;
    private List<String> messages = new ArrayList<>();
    private String onlineViewId;
    private String onlineQueryParams;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }
}
