/*
 * Two lookup enums keyed by Android package name: ChatApp pairs each package with the activity
 * class names listed for it and a portrait and a landscape Point, while ChatPackage pairs each
 * package with an icon type and a sort order. For a non-empty input, both findByPackage methods
 * scan values() in declaration order and return the first constant whose packageName equals the
 * input. When nothing matches, each writes the input into its own enum's DEFAULT.packageName and
 * returns DEFAULT. That field is therefore shared, process-wide state holding the latest unmatched
 * name, and every holder of DEFAULT sees whichever name was written last.
 */
package com.galrivia.floatingicon.model;

import android.graphics.Point;

import com.galrivia.floatingicon.AppResources.IconResources;

import org.apache.commons.lang3.StringUtils;

/**
 * Only a holder for the two nested enums; it declares no fields or methods of its own.
 */
public class ChatApps {

    /**
     * Every named constant here has a ChatPackage constant with the same package name, while
     * ChatPackage also lists five packages absent from this enum; DEFAULT sits last, so a scan
     * over values() reaches every named constant before it.
     */
    public enum ChatApp {
        //Facebook Messenger
        FB_MESSENGER("com.facebook.orca",
                new String[]{"com.facebook.orca.creation.CreateThreadActivity",
                        "com.facebook.messenger.neue.MainActivity",
                        "com.facebook.orca.threadlist.FrameworkBasedThreadListActivity",
                        "com.facebook.orca.threadview.ThreadViewActivity",
                        "com.facebook.orca.auth.StartScreenActivity",
                }),
        //WeChat
        WECHAT("com.tencent.mm",
                new String[]{"com.tencent.mm.ui.LauncherUI",
                        "com.tencent.mm.ui.chatting.ChattingUI",
                }),
        LINE("jp.naver.line.android",
                new String[]{ "jp.naver.line.android.activity.chathistory.ChatHistoryActivity",
                }),
        WHATSAPP("com.whatsapp",
                new String[]{ "com.whatsapp.Conversation",
                }),
        VIBER("com.viber.voip",
                new String[]{ "com.viber.voip.messages.ui.ConversationActivity",
                }),
        HANGOUTS("com.google.android.talk",
                new String[]{ "com.google.android.apps.babel.phone.BabelHomeActivity",
                        "com.google.android.talk.SigningInActivity",
                        "com.google.android.apps.hangouts.phone.ConversationActivity",
                }),
        KAKAO("com.kakao.talk",
                new String[]{ "com.kakao.talk.activity.chat.ChatRoomActivity",
                }),
        SKYPE("com.skype.raider",
                new String[]{ "com.skype.android.app.chat.ChatActivity",
                }),
        KIK("kik.android",
                new String[]{ "kik.android.chat.fragment.KikFragmentActivity",
                        "kik.android.chat.activity.ChatActivity",
                }),
        GOSMS("com.jb.gosms",
                new String[]{ "com.jb.gosms.ui.ComposeMessageActivity",
                }),
        IMO("com.imo.android.imoim",
                new String[]{ "com.imo.android.imoim.activities.IMActivity",
                }),
        MESSENGER("com.android.mms",
                new String[]{ "com.android.mms.ui.ComposeMessageActivity",
                        "com.android.mms.ui.ConversationComposer",
                }),
        /**
         * The activities array is empty, so any loop over it runs zero times; SAMSUNG_MESSAGES and
         * DEFAULT are the same.
         */
        MESSENGER_MARSHMALLOW("com.google.android.apps.messaging",
                new String[]{
                }),
        CHOMP_SMS("com.p1.chompsms",
                new String[]{ "com.p1.chompsms.activities.Conversation",
                }),
        BBM("com.bbm",
                new String[]{ "com.bbm.ui.activities.GroupConversationActivity",
                        "com.bbm.ui.activities.ConversationActivity",
                }),
        TEXT_PLUS("com.gogii.textplus",
                new String[]{ "com.gogii.textplus.view.compose.ComposeActivity",
                        "com.gogii.textplus.view.convo.ConvoPostsActivity",
                }),
        TEXT_PLUS_ROW("com.gogii.textplusrow",
                new String[]{ "com.gogii.textplusrow.view.compose.ComposeActivity",
                        "com.gogii.textplusrow.view.convo.ConvoPostsActivity",
                }),
        /**
         * TELEGRAM and PLUS_MESSENGER list the same activity class name, so only packageName tells
         * them apart.
         */
        TELEGRAM("org.telegram.messenger",
                new String[]{ "org.telegram.ui.LaunchActivity",
                }),
        HANDCENT_SMS("com.handcent.nextsms",
                new String[]{ "com.handcent.sms.ui.ComposeMessageActivity",
                }),
        HANDCENT_NEXT_SMS("com.handcent.app.nextsms",
                new String[]{ "com.handcent.sms.ui.bs",
                }),
        BETWEEN("kr.co.vcnc.android.couple",
                new String[]{ "kr.co.vcnc.android.couple.feature.chat.TalkChatActivity",
                }),
        THREEMA("ch.threema.app",
                new String[]{ "ch.threema.app.activities.ComposeMessageActivity",
                }),
        /**
         * The activity names sit under a namespace that differs from packageName, so they cannot
         * be derived from it; TEXTRA, VERIZON_MESSAGES, NEXT_PLUS and others do the same.
         */
        ICQ("com.icq.mobile.client",
                new String[]{ "ru.mail.instantmessanger.flat.chat.IcqFlatChatActivity",
                }),
        TEXTRA("com.textra",
                new String[]{ "com.mplus.lib.ui.convo.ConvoActivity",
                        "com.mplus.lib.ui.newmessage.NewMessageActivity",
                }),
        ALLO("com.google.android.apps.fireball",
                new String[]{ "com.google.android.apps.fireball.ui.conversation.ConversationActivity",
                }),
        NEXT_PLUS("me.nextplus.smsfreetext.phonecalls",
                new String[]{ "com.nextplus.android.activity.ComposeActivity",
                        "com.nextplus.android.activity.ConversationActivity",
                }),
        SNAPCHAT("com.snapchat.android",
                new String[]{ "com.snapchat.android.LandingPageActivity",
                }),
        MOOD("com.calea.echo",
                new String[]{ "com.calea.echo.MainActivity",
                }),
        INSTAGRAM("com.instagram.android",
                new String[]{ "com.instagram.android.activity.MainTabActivity",
                        "com.instagram.android.creation.activity.MediaCaptureActivity",
                }),
        VKONTAKTE("com.vkontakte.android",
                new String[]{ "com.vkontakte.android.FragmentWrapperActivity",
                        "com.vkontakte.android.MainActivity",
                }),
        VERIZON_MESSAGES("com.verizon.messaging.vzmsgs",
                new String[]{ "com.rocketmobile.asimov.ConversationListActivity",
                        "com.verizon.mms.ui.ComposeMessageActivity"
                }),
        ZALO("com.zing.zalo",
                new String[] {  "com.zing.zalo.ui.ZaloLauncherActivity"}),
        SIGNAL("org.thoughtcrime.securesms",
                new String[] {  "org.thoughtcrime.securesms.ConversationListActivity",
                        "org.thoughtcrime.securesms.ConversationActivity" }),
        XMS("com.ebuddy.android.xms",
                new String[] { "com.ebuddy.android.xms.ui.HomeActivity",
                        "com.ebuddy.android.xms.ui.ChatActivity" }),
        YAHOO_MESSENGER("com.yahoo.mobile.client.android.im",
                new String[] { "com.yahoo.iris.sdk.conversation.ConversationActivity",
                        "com.yahoo.iris.sdk.grouplist.GroupListActivity" }),
        ODNOKLASSNIKI("ru.ok.android",
                new String[] {"ru.ok.android.ui.activity.main.OdklActivity",
                        "ru.ok.android.ui.messaging.activity.MessagesActivity" }),
        GROUP_ME("com.groupme.android",
                new String[] { "com.groupme.android.HomeActivity",
                        "com.groupme.android.chat.ChatActivity"}),
        HIKE_MESSENGER("com.bsb.hike",
                new String[] { "com.bsb.hike.chatthread.ChatThreadActivity",
                        "com.bsb.hike.ui.HomeActivity"}),
        GG("pl.gadugadu",
                new String[] { "pl.gadugadu.roulette.RouletteActivity",
                        "pl.gadugadu.chats.app.ChatActivity"}),
        KATE_MOBILE("com.perm.kate_new_6",
                new String[] { "com.perm.kate.MainActivity",
                        "com.perm.kate.MessageThreadActivity"}),
        SAMSUNG_MESSAGES("com.samsung.android.messaging",
                new String[]{
                }),
        PLUS_MESSENGER("org.telegram.plus",
                new String[]{ "org.telegram.ui.LaunchActivity",
                }),
        WHATSAPP_GB("com.gbwhatsapp",
                new String[]{ "com.gbwhatsapp.Conversation",
                }),
        TUENTI("com.tuenti.messenger",
                new String[]{ "com.tuenti.messenger.ui.activity.MainActivity",
                        "com.tuenti.messenger.telcoprofile.view.TelcoProfileActivity",
                        "com.tuenti.messenger.conversations.conversationscreen.ui.view.ChatActivity"
                }),

        /**
         * The placeholder name com.default is lost on the first unmatched findByPackage call,
         * which overwrites it.
         */
        DEFAULT("com.default", new String[]{});

        /**
         * All four fields are public and non-final, so any code can reassign them; findByPackage
         * depends on this to rename DEFAULT.
         */
        public String packageName;
        /**
         * Stored by reference: the constructor keeps the very array it is given, and its elements
         * can be changed in place.
         */
        public String[] activities;
        public Point portraitPosition;
        public Point landscapePosition;

        ChatApp(String packageName, String[] activities){
            this.packageName = packageName;
            this.activities = activities;
            // Both positions start at (120, 0) for every constant, but each constant gets its own
            // Point objects, so moving one app's position does not move another's.
            portraitPosition = new Point(120, 0);
            landscapePosition = new Point(120, 0);
        }

        /**
         * Example: findByPackage("a.b") with no match sets DEFAULT.packageName to "a.b" and
         * returns DEFAULT; a second call with "a.b" then matches DEFAULT inside the loop, and a
         * later call with "c.d" renames it again, changing what earlier holders of DEFAULT read.
         */
        public static ChatApp findByPackage(String packageName){
            // A null or empty package name yields null
            if (packageName == null || packageName.isEmpty()) {
                return null;
            }
            // A known package resolves to its own constant before the loop reaches DEFAULT, even
            // after DEFAULT has been renamed.
            for (ChatApp chatApp : values()) {
                if (packageName.equals(chatApp.packageName)){
                    return chatApp;
                }
            }
            // Unknown packages reuse DEFAULT with the given package name
            DEFAULT.packageName = packageName;
            return DEFAULT;
        }
        /**
         * Uses the same scan as findByPackage but only reads packageName and never renames
         * DEFAULT, so calling it changes nothing in the enum; it returns false for the five
         * packages listed only in ChatPackage.
         */
        public static boolean isKnownPackage(String packageName){
            // A null or empty package name is never known
            if (packageName == null || packageName.isEmpty()) {
                return false;
            }
            // DEFAULT is skipped: neither "com.default" nor the last unmatched name stored by
            // findByPackage counts as known.
            for (ChatApp chatApp : values()) {
                if (chatApp != DEFAULT && packageName.equals(chatApp.packageName)){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Every constant ends up with IconResources.im_default as iconType, so constants differ only
     * in packageName and sortOrder.
     */
    public enum ChatPackage {
        /**
         * Only these first five constants set sortOrder explicitly, to 0, 1, 2, 3 and 3; MESSENGER
         * and MESSENGER_MARSHMALLOW share 3, so sortOrder alone does not order them.
         */
        WHATSAPP("com.whatsapp", IconResources.im_default, 0),
        FB_MESSENGER("com.facebook.orca", IconResources.im_default, 1),
        HANGOUTS("com.google.android.talk", IconResources.im_default, 2),
        MESSENGER("com.android.mms", IconResources.im_default, 3),
        MESSENGER_MARSHMALLOW("com.google.android.apps.messaging", IconResources.im_default, 3),
        /**
         * From here on, the one-argument constructor supplies sortOrder -1, which sits below all
         * the explicit values 0 to 3.
         */
        WHATSAPP_GB("com.gbwhatsapp"),
        VIBER("com.viber.voip"),
        SKYPE("com.skype.raider"),
        KIK("kik.android"),
        LINE("jp.naver.line.android"),
        /**
         * This constant, GOOGLE_PHOTOS, TWITTER, FACEBOOK and DROPBOX have no ChatApp counterpart,
         * so ChatApp.findByPackage returns a renamed ChatApp.DEFAULT for them and
         * ChatApp.isKnownPackage returns false.
         */
        CONTACTS_GINGERBREAD("com.android.contacts"),
        WECHAT("com.tencent.mm"),
        VKONTAKTE("com.vkontakte.android"),
        KAKAO("com.kakao.talk"),
        GOSMS("com.jb.gosms"),
        IMO("com.imo.android.imoim"),
        CHOMP_SMS("com.p1.chompsms"),
        BBM("com.bbm"),
        TEXT_PLUS("com.gogii.textplus"),
        TEXT_PLUS_ROW("com.gogii.textplusrow"),
        TELEGRAM("org.telegram.messenger"),
        HANDCENT_SMS("com.handcent.nextsms"),
        HANDCENT_NEXT_SMS("com.handcent.app.nextsms"),
        BETWEEN("kr.co.vcnc.android.couple"),
        THREEMA("ch.threema.app"),
        ICQ("com.icq.mobile.client"),
        TEXTRA("com.textra"),
        NEXT_PLUS("me.nextplus.smsfreetext.phonecalls"),
        ALLO("com.google.android.apps.fireball"),
        SNAPCHAT("com.snapchat.android"),
        MOOD("com.calea.echo"),
        INSTAGRAM("com.instagram.android"),
        VERIZON_MESSAGES("com.verizon.messaging.vzmsgs"),
        ZALO("com.zing.zalo"),
        SIGNAL("org.thoughtcrime.securesms"),
        XMS("com.ebuddy.android.xms"),
        YAHOO_MESSENGER("com.yahoo.mobile.client.android.im"),
        ODNOKLASSNIKI("ru.ok.android"),
        GROUP_ME("com.groupme.android"),
        HIKE_MESSENGER("com.bsb.hike"),
        GOOGLE_PHOTOS("com.google.android.apps.photos"),
        TWITTER("com.twitter.android"),
        FACEBOOK("com.facebook.katana"),
        GG("pl.gadugadu"),
        KATE_MOBILE("com.perm.kate_new_6"),
        DROPBOX("com.dropbox.android"),
        SAMSUNG_MESSAGES("com.samsung.android.messaging"),
        PLUS_MESSENGER("org.telegram.plus"),
        TUENTI("com.tuenti.messenger"),

        /**
         * Chains through the one-argument constructor with an empty name, so DEFAULT starts with
         * an empty packageName, iconType im_default and sortOrder -1.
         */
        DEFAULT();

        /**
         * Non-final so findByPackage can overwrite DEFAULT's value, whereas iconType and sortOrder
         * stay fixed per constant.
         */
        public String packageName;
        public final int iconType;
        public final int sortOrder;

        /**
         * Canonical constructor; the other two delegate here.
         */
        ChatPackage(String packageName, int iconType, int sortOrder){
            this.packageName = packageName;
            this.iconType = iconType;
            this.sortOrder = sortOrder;
        }

        ChatPackage(String packageName){
            this(packageName, IconResources.im_default, -1);
        }

        ChatPackage(){
            this("");
        }

        /**
         * Unlike ChatApp.findByPackage, this never returns null; for a null or empty input,
         * DEFAULT is returned without being renamed.
         */
        public static ChatPackage findByPackage(String packageName){
            if (StringUtils.isEmpty(packageName)){
                return DEFAULT;
            }

            // While DEFAULT still holds its empty starting name, no non-empty input can match it,
            // so the first unmatched lookup falls through to the rename below.
            for (ChatPackage chatPackage : values()) {
                if (packageName.equals(chatPackage.packageName)){
                    return chatPackage;
                }
            }

            // Example: findByPackage("a.b") on an unknown name returns DEFAULT with packageName
            // "a.b", iconType im_default and sortOrder -1; the same DEFAULT object is shared, so a
            // later unmatched call renames it for every holder.
            DEFAULT.packageName = packageName;
            return DEFAULT;
        }
    }
}
