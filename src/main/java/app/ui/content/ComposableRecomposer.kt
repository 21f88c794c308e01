/*
 * Renders one of several screens or widgets chosen by an index, feeding it values held in three
 * untyped slots. Each branch casts subject, handler and extra to the parameter types its
 * composable expects and calls it directly. The caller must pair caseIndex with values of matching
 * types, because the casts are unconditional and a mismatch throws ClassCastException during
 * composition.
 */
package app.ui.content

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.chat.AdminUsersViewModel
import app.chat.AppLockViewModel
import app.chat.AuthViewModel
import app.chat.ChatListViewModel
import app.chat.ChatRoomAction
import app.chat.ChatRoomActions
import app.chat.ConsultationViewModel
import app.chat.FeedViewModel
import app.chat.ProfileViewModel
import app.chat.media.TokenSource
import app.chat.messages.MessageClickCallback
import app.chat.ui2.attachmentItem
import app.chat.ui3.ComposeHelpers
import app.chat.ui3.MediaPermissionAction
import app.chat.ui3.PermissionRequestAction
import app.chat.ui2.ChatScreens
import app.feed.AudioPlayer
import app.feed.feedScreen
import app.gallery.NavActionHandler
import app.model.ConsentState
import app.navigation.AuthNavigationAction
import app.navigation.AuthViewModelActions
import app.navigation.NavigateAction
import app.notification.InAppNotification
import app.offlinecache.ui.ActionCallback
import app.offlinecache.ui.ActionLambda
import app.offlinecache.ui.PickerLaunchLambda
import app.offlinecache.ui.ProfileCard
import app.property.ScreenHelpers
import app.ui.chat.ScreenComponents
import app.ui.chat2.ChatComposables
import app.ui.common.UiHelpers
import app.ui.login.LayoutUtils
import app.ui.screens.AppColors
import app.ui.screens.ThemeSettings
import app.ui2.AppHelpers
import app.voice.AttachmentInfo
import app.wire.dto.MessageDto
import app.util.CollectionsUtil
import android.support.v4.media.session.SessionPrompts
import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.User

/**
 * The slots are typed Any? so one class can serve every branch, and what each slot holds depends
 * wholly on caseIndex.
 */
internal class ComposableRecomposer(
    private val subject: Any?,
    private val handler: Any?,
    private val extra: Any?,
    private val changedBits: Int,
    private val caseIndex: Int,
) {
    // Same as the primary constructor, with the callback passed after the extra argument.
    constructor(
        subject: Any?,
        extra: Any?,
        handler: () -> Unit,
        changedBits: Int,
        caseIndex: Int,
    ) : this(subject, handler, extra, changedBits, caseIndex)

    @Composable
    operator fun invoke() {
        // Indices 0 to 17 each map to one composable, and any other value falls through to the
        // post detail branch.
        when (caseIndex) {
            0 -> {
                // Case 0 uses handler as the completion action and extra as the back action, both
                // as NavActionHandler.
                UiHelpers.AppLockScreen(
        appLockViewModel = subject as AppLockViewModel,
        onComplete = handler as NavActionHandler,
        onBack = extra as NavActionHandler,
    )
            }
            1 -> {
                ScreenHelpers.RegistrationScreen(subject as AuthViewModel, handler as NavActionHandler, extra as NavActionHandler)
            }
            2 -> {
                ProfileCard(subject as User, handler as PickerLaunchLambda, extra as () -> Unit)
            }
            3 -> {
                // In cases 3, 5 and 11, extra carries a Modifier rather than a callback.
                LayoutUtils.AnimatedRecommendation(subject as String, handler as () -> Unit, extra as Modifier)
            }
            4 -> {
                UiHelpers.RecommendedSection(subject as String, handler as ActionLambda, extra as ActionCallback)
            }
            5 -> {
                UiHelpers.NavigationTabs(subject as String, handler as NavigateAction, extra as Modifier)
            }
            6 -> {
                // Only the one-parameter function shape is checked by this cast, since the
                // parameter type is erased at runtime.
                ScreenHelpers.MainScreen(subject as ConsentState, handler as ThemeSettings, extra as (Any?) -> Unit)
            }
            7 -> {
                CollectionsUtil.showInAppNotification(subject as InAppNotification, handler as ActionLambda, extra as () -> Unit)
            }
            8 -> {
                AppHelpers.AdminPanel(subject as AdminUsersViewModel, handler as NavActionHandler, extra as NavigateAction)
            }
            9 -> {
                SessionPrompts.CredentialsPrompt(subject as PendingCredentials, handler as AuthNavigationAction, extra as AuthViewModelActions)
            }
            10 -> {
                ComposeHelpers.ChatListScreen(subject as ChatListViewModel, handler as NavigateAction, extra as AuthViewModel)
            }
            11 -> {
                attachmentItem(subject as TokenSource, handler as ChatRoomAction, extra as Modifier)
            }
            12 -> {
                // Casting to List<*> checks only that subject is a List, and the element types are
                // not verified here.
                ChatComposables.channelListContent(subject as List<*>, handler as ChatRoomAction, extra as ChatRoomActions)
            }
            13 -> {
                // Cases 13, 15 and the fallback pass extra ahead of handler, so argument order
                // differs from slot order there.
                AttachmentInfo(subject as MessageDto, extra as AppColors, handler as MessageClickCallback)
            }
            14 -> {
                ChatScreens.showRecentFiles(subject as AppColors, handler as MediaPermissionAction, extra as PermissionRequestAction)
            }
            15 -> {
                ScreenComponents.showConsultationForm(subject as ConsultationViewModel, extra as ProfileViewModel, handler as NavActionHandler)
            }
            16 -> {
                feedScreen(subject as FeedViewModel, handler as NavigateAction, extra as AuthViewModel)
            }
            17 -> {
                // Case 17 is the only branch where handler holds a String instead of a callback.
                AudioPlayer(subject as String, handler as String, extra as AppColors)
            }
            else -> {
                ScreenComponents.showPostDetail(subject as String, extra as FeedViewModel, handler as NavActionHandler)
            }
        }
    }
}
