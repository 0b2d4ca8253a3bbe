/*
 * Keeps one shared notification helper that builds and posts status notifications through the
 * context held in App.mAppContext. The constructor resolves the channel name and the
 * NotificationManager once, and on Android O and later it prepares a channel that
 * BuildNotification registers. Callers store a title, an icon and a tap target through the chained
 * setters, then call sendNotification(content), which combines those stored values with the
 * content. Every notification is posted under the same id, so each send replaces the one before.
 * The node name, node type and image fields are only stored and returned here.
 */
package com.ralvino.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotifyUtil {

    int connectImage;
    int regionFlag;
    int typeIcon;

    private String DEFAULT_CHANNEL_ID = "Swoshs_VPN";
    private String DEFAULT_CHANNEL_NAME;

    /**
     * Built eagerly when the class initializes, so App.mAppContext must already be set. If it is
     * null, context.getString in the constructor throws.
     */
    private static NotifyUtil instance = new NotifyUtil();

    private int icon;
    private String title;
    private Context context;
    private PendingIntent pendingIntent;

    private NotificationManager manager;
    private NotificationChannel channel;

    PendingIntent connectPendingIntent;
    Notification.Builder mainNotificationBuilder;
    String nodeName;
    String nodeType;
    final int mainNotificationID = 101;
    public static final String KEY_NOTIFICATION_CLICK ="key_notification_click" ;//通知栏点击事件区分
    public static final String isFromReceiverKey ="isFromReceiver" ;//通知栏点击事件区分


    public void setConnectImage(int connectImage) {
        this.connectImage = connectImage;
    }

    public void setRegionFlag(int regionFlag) {
        this.regionFlag = regionFlag;
    }

    public void setTypeIcon(int typeIcon) {
        this.typeIcon = typeIcon;
    }


    public static NotifyUtil getInstance() {
        return instance;
    }

    private NotifyUtil() {
        context = App.mAppContext;
        DEFAULT_CHANNEL_NAME = context.getString(R.string.notify_channel_name);
        manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 26 the channel stays null, and BuildNotification checks for that before
        // registering it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            channel =new NotificationChannel(DEFAULT_CHANNEL_ID,DEFAULT_CHANNEL_NAME,NotificationManager.IMPORTANCE_DEFAULT);
        }

    public String getChannelId(){
        return DEFAULT_CHANNEL_ID;
    }

    public String getChannelName(){
        return DEFAULT_CHANNEL_NAME;
    }


    public void createMainNotification() {

        if(manager == null)
            return;

    }

    /**
     * Returns null when title or content is null or icon is 0, so callers must check the result.
     * On O and later the notification is tied to DEFAULT_CHANNEL_ID. If setPendingIntent was never
     * called, pendingIntent is null and the notification has no tap action.
     */
    public Notification BuildNotification(String title, String content, int icon){

        Notification notification = null ;

        if(title != null && content != null && icon != 0){

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                notification
                        = new Notification.Builder(context,DEFAULT_CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(icon)
                        .setContentIntent(pendingIntent)
                        .build();
                // The channel's sound is cleared before it is registered. Registration runs on
                // every build where the channel exists.
                if(manager != null && channel != null) {
                    channel.setSound(null,null);
                    manager.createNotificationChannel(channel);
                }
            }
            else {
                notification
                        = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(icon)
                        .setContentIntent(pendingIntent)
                        .build();
            }
        }
        return notification;
    }

    /**
     * Posts under the fixed id 1, so a second successful call replaces the first. Returns false
     * without posting when BuildNotification gave null.
     */
    public  boolean sendNotification(String title, String content, int icon){
        Notification notification = BuildNotification(title,content,icon);
        if(notification != null){
            manager.notify(1,notification);
            return true;
        }

        return false;
    }

    /**
     * Uses the title and icon stored by setTitle and setIcon. If neither was called, title is null
     * and icon is 0, so nothing is posted and the result is false.
     */
    public boolean sendNotification(String content){
        return sendNotification(title,content,icon);
    }

    public NotifyUtil setTitle(String title) {
        this.title = title;
        // Returning the singleton allows chains such as getInstance().setTitle(t).setIcon(i).
        return instance;
    }

    public NotifyUtil setIcon(int icon) {
        this.icon = icon;
        return instance;
    }

    public NotifyUtil setPendingIntent(Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // Request code 0 and flags 0 are used, and the activity intent is wrapped as a one-element
        // array.
        pendingIntent = PendingIntent.getActivities(context,0, new Intent[]{intent},0);
        return instance;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

}
