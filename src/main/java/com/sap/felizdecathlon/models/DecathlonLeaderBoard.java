/*
 * Holder filled only by its constructor. Name, steps, points and the isMe flag have getters.
 * Contest, the year, month and day parts, position and updateTime are stored without any getter.
 */
package com.sap.felizdecathlon.models;

/**
 * One participant's result for one day of a contest.
 */
public class DecathlonLeaderBoard {
	private String contest;
	private int year;
	private int month;
	private int day;
	private int position;
	private long updateTime;
	private String name;
	private int steps;
	private int points;
	private boolean isMe;

	public DecathlonLeaderBoard(String contest, int year, int month, int day, int position, long updateTime,
			String name, int steps, int points, boolean isMe) {
		this.contest = contest;
		this.year = year;
		this.month = month;
		this.day = day;
		this.position = position;
		this.updateTime = updateTime;
		this.name = name;
		this.steps = steps;
		this.points = points;
		this.isMe = isMe;
	}

	public String getName() {
		return name;
	}

	public int getSteps() {
		return steps;
	}

	public int getPoints() {
		return points;
	}

	public boolean isMe() {
		return isMe;
	}
}
