// The app's wake-up PINGREQ (sent by MqttService on the RTC alarm); stock Paho treats it as a ping.
package org.eclipse.paho.client.mqttv3.internal.wire;

public class MqttRtcWakeUp extends MqttPingReq {
}
