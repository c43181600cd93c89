package velverix.network.model.data.campaign;

/**
 * Campaign response types: the value is the response's qid, the event code the analytics event
 * key recorded for it.
 */
public enum CampaignType {
	/**
	 * 2001 to 2003 match the ButtonId that PushNotificationBuilder sets for buttons 1 to 3.
	 */
	CmpTypeClicked(1, "Campaign_Clicked"),
	CmpTypeDeleted(2, "Campaign_Deleted"),
	CmpTypeButton(1000, "Campaign_Button"),
	CmpTypeData(1001, "Campaign_Data"),
	CmpPushTypeBtn1(2001, "Push_Button1"),
	CmpPushTypeBtn2(2002, "Push_Button2"),
	CmpPushTypeBtn3(2003, "Push_Button3");

	private final int value;
	private final String eventCode;

	CampaignType(int value, String eventCode) {
		this.value = value;
		this.eventCode = eventCode;
	}

	public int getValue() {
		return value;
	}

	public String getEventCode() {
		return eventCode;
	}
}
