package com.drabevan.caveoreveins.utils;

public enum LoggerLevel {
	Debug(1),
	Detailed(2),
	Info(3),
	Error(4);
	final int _level;
	LoggerLevel(int level) {
		_level = level;
	}
	// True when the given level is at least as severe as this one
	public boolean matches(LoggerLevel level) {
		return level._level >= _level;
	}
}
