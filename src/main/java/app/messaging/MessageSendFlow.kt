package app.messaging

import kotlinx.coroutines.flow.FlowCollector

class MessageSendFlow(private val repository: JobRepositoryContext, private val draftId: String) {

    suspend fun collect(collector: FlowCollector<Any>) {
        // Created anew on each collect call, so separate collections never share status;
        // LinkedHashMap keeps entries in insertion order.
        val statusMap = LinkedHashMap<Any, Any>()
        // Feeds the "message_send" jobs through a collector that keeps its state in statusMap.
        repository.jobRepository.observeJobs("message_send", repository.queryContext)
            .collect(MessageSendJobCollector(repository, draftId, statusMap, collector, 1))
    }
}
