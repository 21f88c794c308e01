package app.chat.messages

import com.midedor.shared.domain.model.Message
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object MessagePositionUtil {
    /**
     * Позиция сообщения по id в списке с разделителями по датам
     * (0-based индекс элемента списка), или -1, если сообщение не найдено.
     */
    fun indexOfMessage(targetId: String, messages: List<Message>): Int {
        var idx = 0
        var prevDate: LocalDate? = null

        // Dates use the system default time zone, so a zone change can move day boundaries and
        // positions.
        val zone = TimeZone.currentSystemDefault()

        for (message in messages) {
            val date = message.createdAt.toLocalDateTime(zone).date

            // Each new day adds one slot for its separator. Example: A and B on day 1, then C on
            // day 2, give A=1, B=2, C=4.
            if (date != prevDate) {
                idx++
                prevDate = date
            }

            // Ids are compared as strings against targetId.
            if (message.id.toString() == targetId) {
                return idx
            }

            idx++
        }

        return -1
    }
}
