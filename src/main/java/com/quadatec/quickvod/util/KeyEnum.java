/*
 * Key names; XmlUtil uses the lowercase constants' names as XML tag and attribute names.
 */
package com.quadatec.quickvod.util;

public enum KeyEnum {

	Msg_ID, OperationCode, Scale, ChannelID, PlayMode, LoopMode, PlayTimes, OfferingID, Npt_Begin, Npt_Total, AssetId, Action, SmartCardId, IsPassword, Password, IsBookMark,DataContent,
	city,boip,boport,rcip,rcport,ip,name,type

}
