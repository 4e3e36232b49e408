/*
 * Campaign records: a payload that names a campaign, and a holder whose payloadCase tells which
 * payload accessor applies. Both accessors build a new Payload from the same campaignId, so the
 * choice changes only how callers treat the campaign.
 */
package payloads

class Payload(private val campaignId: String) {
    fun campaignId() = campaignId
}

/** payloadCase is 1 for a plain campaign and 2 for an experimental one. */
class CampaignHolder(
    private val campaignId: String,
    private val payloadCase: Int,
    private val isTestCampaign: Boolean,
    private val triggers: List<Any?>
) {
    /**
     * Returns the list typed as Any?, so callers cast it back to a list of triggers.
     */
    fun triggers(): Any? = triggers

    fun isTestCampaign() = isTestCampaign

    fun payloadCase() = payloadCase

    fun vanillaPayload() = Payload(campaignId)

    fun experimentalPayload() = Payload(campaignId)
}
