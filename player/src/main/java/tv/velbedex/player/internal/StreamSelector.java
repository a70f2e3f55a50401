/*
 * Holds the stream assembler chosen from the server's stream module and remembers the last stream
 * it handed out. setStreamModule must run first, since selectProviderAndStream and blackListStream
 * call the assembler directly. The choreographer then asks needsStreamSelect and needsCdnServer,
 * picks a stream, and can blacklist one that failed so the assembler can skip it.
 */
package tv.velbedex.player.internal;

import java.util.Locale;

import javax.annotation.Nullable;

import com.google.common.base.Optional;

import tv.velbedex.player.internal.streamselect.CdnServerHolder;
import tv.velbedex.player.internal.streamselect.StreamHolderAssembler;
import tv.velbedex.player.internal.streamselect.StreamHolderAssemblerAppend;
import tv.velbedex.player.internal.streamselect.StreamHolderAssemblerDirect;
import tv.velbedex.ums.InboundUmsMessage;

class StreamSelector {

	@Nullable
	private StreamHolder currentStream;

	private StreamHolderAssembler streamHolderAssembler;

	StreamSelector() {
	}

	StreamHolder selectProviderAndStream(CdnServerHolder cdnServer) {
		StreamHolder streamHolder = streamHolderAssembler.getStreamHolder(cdnServer);
		currentStream = streamHolder;
		return streamHolder;
	}

	/**
	 * With no stream chosen yet this returns true without touching the assembler; after that the
	 * assembler decides.
	 */
	boolean needsStreamSelect() {
		return currentStream == null || streamHolderAssembler.needsStreamSelect(currentStream);
	}

	void setStreamModule(InboundUmsMessage.StreamModule streamModule) {
		InboundUmsMessage.StreamFormatHolder streamFormats = streamModule.streamOutline.streamFormats;
		// Preference order is hlsImproved, then hlsRfc, then mp4; get() throws if all three are
		// absent.
		Optional<InboundUmsMessage.SimpleStreamFormat> anyPreferredStreamFormat = streamFormats.hlsImproved
				.or(streamFormats.hlsRfc)
				.or(streamFormats.mp4);

		InboundUmsMessage.SimpleStreamFormat preferredStreamFormat = anyPreferredStreamFormat.get();
		InboundUmsMessage.ContentAccess contentAccess = preferredStreamFormat.contentAccess;

		switch (contentAccess.accessMode) {
			case APPEND : {
				streamHolderAssembler = new StreamHolderAssemblerAppend(contentAccess.accessList);
				break;
			}
			case DIRECT : {
				streamHolderAssembler = new StreamHolderAssemblerDirect(contentAccess.accessList);
				break;
			}
			default : {
				// Any access mode other than APPEND or DIRECT fails here.
				throw new IllegalStateException(String.format(Locale.US, "AccessMode %s is not supported", contentAccess.accessMode));
			}
		}
	}

	void blackListStream(StreamHolder streamHolder) {
		streamHolderAssembler.blackListStream(streamHolder);
	}

	/**
	 * Only the direct assembler works without a CDN server; the append assembler, and an unset
	 * one, report that a server is needed.
	 */
	boolean needsCdnServer() {
		return !(streamHolderAssembler instanceof StreamHolderAssemblerDirect);
	}
}
