/*
 * Holds one notification: who sent it and to whom, its text, creation and processing dates,
 * delivery channel, kind and ttl. Once built it is read only through getters and toString, and no
 * setters exist.
 */
package org.quavilia.taxi42.model;

import java.util.Date;

public class Notification2
{
	private int notificationId;
	private String sender;
	private String recipient;
	private String message;
	private Date creationDate;
	/**
	 * A null value means the notification is not yet processed, which is what isProcessed()
	 * reports.
	 */
	private Date processDate;
	private NotificationChannel type;
	private NotificationKind subType;
	private int ttl;

	private Notification2()
	{
	}

	public Notification2(int notificationId, String sender, String recipient, String message, Date creationDate,
			Date processDate, NotificationChannel type, NotificationKind subType, int ttl)
	{
		this.notificationId = notificationId;
		this.sender = sender;
		this.recipient = recipient;
		this.message = message;
		this.creationDate = creationDate;
		this.processDate = processDate;
		this.type = type;
		this.subType = subType;
		this.ttl = ttl;
	}

	public String getSender()
	{
		return sender;
	}

	public String getMessage()
	{
		return message;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public boolean isProcessed()
	{
		return (processDate != null);
	}

	public static enum NotificationKind
	{
		DEF, REL, ANNOUNCEMENT, SOUND, CHAT
	};

	public static enum NotificationChannel
	{
		SMS, PUSH, DRIVER
	};

	/**
	 * Prints every field, including recipient, ttl and processDate, which have no getters.
	 */
	@Override
	public String toString()
	{
		return "Notification{" + "type=" + type + ", subType=" + subType + ", id=" + notificationId + ", from='"
				+ sender + '\'' + ", to='" + recipient + '\'' + ", message='" + message + '\'' + ", creationDate="
				+ creationDate + ", processDate=" + processDate + ", ttl=" + ttl + '}';
	}
}
