/* Stand-in for the UT analytics SDK: the type of a crash listener (name as the SDK spells it). */
package com.ut.mini.crashhandler;

public interface IUTCrashCaughtListner {
}
