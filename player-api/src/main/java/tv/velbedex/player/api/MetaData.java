/*
 * Holds six content fields, set once in the constructor, and compares them by value. equals and
 * hashCode both cover every field, so two instances built from equal arguments are equal and hash
 * alike, and either one can serve as the same map key.
 */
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
	/**
	 * A primitive, so unlike the other fields it is never missing and needs no null case in equals
	 * or hashCode.
	 */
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
		// Each check is null-safe: a null field matches only a null field in the other object, and
		// a non-null field is compared with equals.
		if (title != null ? !title.equals(that.title) : that.title != null) {
			return false;
		}
		if (tagline != null ? !tagline.equals(that.tagline) : that.tagline != null) {
			return false;
		}
		if (userName != null ? !userName.equals(that.userName) : that.userName != null) {
			return false;
		}
		if (url != null ? !url.equals(that.url) : that.url != null) {
			return false;
		}
		if (mediaDate != null ? !mediaDate.equals(that.mediaDate) : that.mediaDate != null) {
			return false;
		}
		return adFree == that.adFree;
	}

	@Override
	public int hashCode() {
		// This is the usual fold with multiplier 31, and a null field adds 0. With only tagline
		// set (hash h) and adFree false, the result is 31^4 * h, wrapping on int overflow.
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (tagline != null ? tagline.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (mediaDate != null ? mediaDate.hashCode() : 0);
		// adFree is the last term and adds 1 or 0.
		result = 31 * result + (adFree ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		// A null field prints as the text null inside the quotes, for example title='null'.
		return "MetaData{" +
				"title='" + title + '\'' +
				", tagline='" + tagline + '\'' +
				", userName='" + userName + '\'' +
				", url='" + url + '\'' +
				", mediaDate=" + mediaDate +
				", adFree=" + adFree +
				'}';
	}
}
