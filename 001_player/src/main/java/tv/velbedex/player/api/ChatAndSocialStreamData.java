package tv.velbedex.player.api;

import javax.annotation.Nullable;

/**
 * Immutable object. Tells whether chat and the social stream are enabled, with their settings when
 * they are.
 */
public final class ChatAndSocialStreamData {
	public final boolean chatEnabled;
	public final boolean socialStreamEnabled;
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
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChatAndSocialStreamData that = (ChatAndSocialStreamData) o;
		return chatEnabled == that.chatEnabled && socialStreamEnabled == that.socialStreamEnabled
				&& MetaData.equal(chatSettings, that.chatSettings)
				&& MetaData.equal(socialStreamSettings, that.socialStreamSettings);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[]{chatEnabled, socialStreamEnabled, chatSettings, socialStreamSettings});
	}

	@Override
	public String toString() {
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
			return o instanceof ChatSettings && MetaData.equal(server, ((ChatSettings) o).server)
					&& MetaData.equal(roomName, ((ChatSettings) o).roomName);
		}

		@Override
		public int hashCode() {
			return java.util.Arrays.hashCode(new Object[]{server, roomName});
		}

		@Override
		public String toString() {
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
			return o instanceof SocialStreamSettings && MetaData.equal(prefix, ((SocialStreamSettings) o).prefix)
					&& MetaData.equal(suffix, ((SocialStreamSettings) o).suffix);
		}

		@Override
		public int hashCode() {
			return java.util.Arrays.hashCode(new Object[]{prefix, suffix});
		}

		@Override
		public String toString() {
			return "SocialStreamSettings{prefix='" + prefix + "', suffix='" + suffix + "'}";
		}
	}
}
