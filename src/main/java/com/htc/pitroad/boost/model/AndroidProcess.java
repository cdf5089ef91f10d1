/*
 * Represents one process by its pid and a command line read once at construction, and carries both
 * across a Parcel. The cgroup and status getters build new objects from the process's proc entries
 * on each call instead of caching them.
 */
package com.htc.pitroad.boost.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

public class AndroidProcess implements Parcelable{
	public final int pid;
	public final String cmdline;

	/**
	 * Read failures of the cmdline file are swallowed here, so the only path to a name in that
	 * case is the Stat fallback; any exception from that fallback reaches the caller.
	 */
	static String readCmdline(int pid) throws IOException {
		String cmdline = null;
		try {
			cmdline = ProcFile.readFile(String.format("/proc/%d/cmdline", pid)).trim();
		} catch (IOException e){

		}
		// The "null" test matters because ProcFile.readFile appends the first readLine result
		// unconditionally, so an empty cmdline file comes back as the literal text "null".
		if (TextUtils.isEmpty(cmdline) || "null".equals(cmdline))
		{
			return Stat.forPid(pid).getName();
		}
		else
			return cmdline;
	}

	public AndroidProcess(int pid) throws IOException {
		this.pid = pid;
		this.cmdline = readCmdline(pid);
	}

	public Cgroup getCgroup() throws IOException {
		return Cgroup.forPid(pid);
	}

	public Status getStatus() throws IOException {
		return Status.forPid(pid);
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order cmdline then pid must match the read order in the Parcel constructor below.
		dest.writeString(cmdline);
		dest.writeInt(pid);
	}

	public static final Parcelable.Creator<AndroidProcess> CREATOR= new Parcelable.Creator<AndroidProcess>() {
		@Override
		public AndroidProcess createFromParcel(final Parcel in) {
			return new AndroidProcess(in);
		}

		@Override
		public AndroidProcess[] newArray(final int size) {
			return new AndroidProcess[size];
		}
	};

	protected AndroidProcess(final Parcel in) {
		cmdline = in.readString();
		pid = in.readInt();
	}
}
