package com.peldatra.vsapp.app;

/**
 * Each flag selects one kind of notice; true means wanted.
 */
public class SubscribeOptions {
	public boolean event;//关心事件发生

	public boolean lowbattery;//关心电池电量

	public boolean timeout;//关心超时

	public boolean miss;//关心错过告警

	public boolean summary;//关心告警摘要

	public boolean ad;

	public boolean impact;//关心设备被撞击

	public boolean upload;

}
