/*
 * Records one user operation with its log id, operation id and time, plus item ids and an x and y
 * position when an item is involved. toString renders it as JSON-like text.
 */
package com.lanretix.auoneshopping.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ログを取得するための外部キー。
 * 
 */
public class OperationLog {

	public int id;
	public int opeartionId;
	public Date logDate;
	public int itemId;
	public int keyItemId;
	public int xPosition;
	public int yPosition;

	/** コンストラクタ */
	public OperationLog() {
	}

	/** コンストラクタ
	 * 
	 * @param id
	 * @param opeartionId
	 * @param logDate
	 */
	public OperationLog(int id, int opeartionId, Date logDate) {
		super();
		this.id = id;
		this.opeartionId = opeartionId;
		this.logDate = logDate;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		// logDate must be set before calling, since it is formatted below in the default time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"logID\": ").append(this.id);
		sb.append(", \"operationID\": ").append(this.opeartionId);
		sb.append(", \"logDate\": \"").append(sdf.format(this.logDate)).append("\"");

		// The option block is written only when itemId is nonzero, so an itemId of 0 drops
		// keyItemId and both positions even when they are set; these values are written as quoted
		// strings.
		if( this.itemId != 0 ){
			sb.append(", \"option\": {");
			sb.append("\"itemId\": \"").append(this.itemId).append("\"");
			sb.append(", \"keyItemId\": \"").append(this.keyItemId).append("\"");
			sb.append(", \"x_position\": \"").append(this.xPosition).append("\"");
			sb.append(", \"y_position\": \"").append(this.yPosition).append("\"");
			sb.append("}");
		}

		sb.append("}");
		return sb.toString();
	}
}
