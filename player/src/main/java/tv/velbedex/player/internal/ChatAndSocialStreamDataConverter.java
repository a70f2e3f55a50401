/*
 * Converts an inbound chat message into ChatAndSocialStreamData by copying its two enabled flags
 * and building each settings object only when its flag is true and its settings are present.
 * Missing flags count as false, and missing settings fields become null.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import com.google.common.base.Function;
import com.google.common.base.Verify;

import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.ums.InboundUmsMessage;

public class ChatAndSocialStreamDataConverter implements Function<InboundUmsMessage.Chat, ChatAndSocialStreamData> {
    @Override
    public ChatAndSocialStreamData apply(@Nullable InboundUmsMessage.Chat chat) {
        // A null message fails here with a VerifyException rather than with a NullPointerException
        // further down.
        Verify.verifyNotNull(chat);

        @Nullable final ChatAndSocialStreamData.ChatSettings chatSettings;
        // Settings are dropped when chat is disabled even if the message carries them, so
        // consumers see null settings whenever the flag is false.
        if (chat.chatEnabled.or(false) && chat.chatSettings.isPresent()) {

            final InboundUmsMessage.ChatSettings incomingChatSettings = chat.chatSettings.get();
            chatSettings = new ChatAndSocialStreamData.ChatSettings(
                    incomingChatSettings.server.orNull(),
                    incomingChatSettings.roomName.orNull()
            );
        } else {
            chatSettings = null;
        }

        @Nullable final ChatAndSocialStreamData.SocialStreamSettings socialStreamSettings;
        if (chat.socialStreamEnabled.or(false) && chat.socialStreamSettings.isPresent()) {
            final InboundUmsMessage.SocialStreamSettings incomingSocialStreamSettings = chat.socialStreamSettings.get();

            socialStreamSettings = new ChatAndSocialStreamData.SocialStreamSettings(
                    incomingSocialStreamSettings.prefix.orNull(),
                    incomingSocialStreamSettings.suffix.orNull()
            );
        } else {
            socialStreamSettings = null;
        }

        // The flags are passed on as received, so chatEnabled can be true alongside null settings
        // when the message lacks them.
        return new ChatAndSocialStreamData(
                chat.chatEnabled.or(false),
                chat.socialStreamEnabled.or(false),
                chatSettings,
                socialStreamSettings
        );
    }
}
