/*
 * Receives Firebase Cloud Messaging messages and does nothing with them, since onMessageReceived
 * is empty.
 */
package com.dalvatia.walmartscanner;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {

    }

}
