/*
 * Immutable value holding two enable flags plus optional chat settings and social stream settings;
 * each nested class is itself an immutable pair of nullable strings. equals, hashCode and toString
 * cover every field with null-safe handling, so instances built from the same values are equal and
 * hash alike. The constructor checks nothing, so a flag and its settings are independent: settings
 * may be null while the flag is true, or present while it is false.
 */
package tv.velbedex.player.api;

import javax.annotation.Nullable;

/**
 * Immutable object. Tells whether chat and the social stream are enabled, with their settings when
 * they are.
 */
public final class ChatAndSocialStreamData {
	public final boolean chatEnabled;
	public final boolean socialStreamEnabled;
	/**
	 * May be null regardless of chatEnabled.
	 */
	@Nullable public final ChatSettings chatSettings;
	@Nullable public final SocialStreamSettings socialStreamSettings;

	public ChatAndSocialStreamData(boolean chatEnabled, boolean socialStreamEnabled,
								   @Nullable ChatSettings chatSettings, @Nullable SocialStreamSettings socialStreamSettings) {
		this.chatEnabled = chatEnabled;
		this.socialStreamEnabled = socialStreamEnabled;
		this.chatSettings = chatSettings;
		this.socialStreamSettings = socialStreamSettings;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass() rejects any other type and null before the cast.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ChatAndSocialStreamData that = (ChatAndSocialStreamData) o;
		if (chatEnabled != that.chatEnabled) {
			return false;
		}
		if (socialStreamEnabled != that.socialStreamEnabled) {
			return false;
		}
		// Two nulls count as equal, while a null and a non-null value differ.
		if (chatSettings != null ? !chatSettings.equals(that.chatSettings) : that.chatSettings != null) {
			return false;
		}
		return socialStreamSettings != null ? socialStreamSettings.equals(that.socialStreamSettings) : that.socialStreamSettings == null;
	}

	@Override
	public int hashCode() {
		// Example: both flags true and both settings null give 1, then 31 * 1 + 1 = 32, then 31 *
		// 32 = 992, then 31 * 992 = 30752.
		int result = (chatEnabled ? 1 : 0);
		result = 31 * result + (socialStreamEnabled ? 1 : 0);
		result = 31 * result + (chatSettings != null ? chatSettings.hashCode() : 0);
		result = 31 * result + (socialStreamSettings != null ? socialStreamSettings.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Absent settings print as null; present ones use their own toString.
		return "ChatAndSocialStreamData{" +
				"chatEnabled=" + chatEnabled +
				", socialStreamEnabled=" + socialStreamEnabled +
				", chatSettings=" + chatSettings +
				", socialStreamSettings=" + socialStreamSettings +
				'}';
	}

	/**
	 * The chat server and the room of this content.
	 */
	public static final class ChatSettings {
		@Nullable public final String server;
		@Nullable public final String roomName;

		public ChatSettings(@Nullable String server, @Nullable String roomName) {
			this.server = server;
			this.roomName = roomName;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			ChatSettings that = (ChatSettings) o;
			// Uses the same null-safe rule as the outer class: both null count as equal.
			if (server != null ? !server.equals(that.server) : that.server != null) {
				return false;
			}
			return roomName != null ? roomName.equals(that.roomName) : that.roomName == null;
		}

		@Override
		public int hashCode() {
			// With both fields null the hash is 0; otherwise server's hash times 31 plus the room
			// name's hash.
			int result = server != null ? server.hashCode() : 0;
			result = 31 * result + (roomName != null ? roomName.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			// A null field prints as 'null' in quotes, which reads the same as the string "null".
			return "ChatSettings{server='" + server + "', roomName='" + roomName + "'}";
		}
	}

	/**
	 * What the social stream puts before and after the messages it shares.
	 */
	public static final class SocialStreamSettings {
		@Nullable public final String prefix;
		@Nullable public final String suffix;

		public SocialStreamSettings(@Nullable String prefix, @Nullable String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			SocialStreamSettings that = (SocialStreamSettings) o;
			// Null-safe field comparison, first on prefix and then on suffix.
			if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) {
				return false;
			}
			return suffix != null ? suffix.equals(that.suffix) : that.suffix == null;
		}

		@Override
		public int hashCode() {
			// Combines the prefix hash and the suffix hash with the same 31 multiplier, null
			// counting as 0.
			int result = prefix != null ? prefix.hashCode() : 0;
			result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "SocialStreamSettings{prefix='" + prefix + "', suffix='" + suffix + "'}";
		}
	}
}
