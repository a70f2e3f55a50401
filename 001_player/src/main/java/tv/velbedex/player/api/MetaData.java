package tv.velbedex.player.api;

import javax.annotation.Nullable;

/**
 * Immutable object. Describes the played content; any field but adFree may be missing.
 */
public final class MetaData {
	@Nullable public final String title;
	@Nullable public final String tagline;
	@Nullable public final String userName;
	@Nullable public final String url;
	/**
	 * In milliseconds since the epoch: when a live broadcast started, or when a video was recorded.
	 */
	@Nullable public final Long mediaDate;
	public final boolean adFree;

	public MetaData(@Nullable String title, @Nullable String tagline, @Nullable String userName, @Nullable String url,
					@Nullable Long mediaDate, boolean adFree) {
		this.title = title;
		this.tagline = tagline;
		this.userName = userName;
		this.url = url;
		this.mediaDate = mediaDate;
		this.adFree = adFree;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetaData that = (MetaData) o;
		return adFree == that.adFree && equal(title, that.title) && equal(tagline, that.tagline)
				&& equal(userName, that.userName) && equal(url, that.url) && equal(mediaDate, that.mediaDate);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[]{title, tagline, userName, url, mediaDate, adFree});
	}

	@Override
	public String toString() {
		return "MetaData{" +
				"title='" + title + '\'' +
				", tagline='" + tagline + '\'' +
				", userName='" + userName + '\'' +
				", url='" + url + '\'' +
				", mediaDate=" + mediaDate +
				", adFree=" + adFree +
				'}';
	}

	static boolean equal(@Nullable Object a, @Nullable Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
