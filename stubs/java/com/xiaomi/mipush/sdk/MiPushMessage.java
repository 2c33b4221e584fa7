/*
 * Stand-in for the MiPush SDK's MiPushMessage (com.xiaomi.mipush.sdk), which no registry serves:
 * one push message; its content is the app's JSON payload.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private String messageId;
    private String content;
    private boolean notified;

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    /** True for a message shown as a notification, false for a pass-through message. */
    public boolean isNotified() { return notified; }
    public void setNotified(boolean notified) { this.notified = notified; }
}
