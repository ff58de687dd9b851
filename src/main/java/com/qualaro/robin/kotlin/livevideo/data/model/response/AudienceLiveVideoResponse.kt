/*
 * The parsed live video reply: status, reservation switch, the video and its products, all
 * nullable.
 */
package com.qualaro.robin.kotlin.livevideo.data.model.response

class AudienceLiveVideoResponse(val status: String? = null, val data: Data? = null) {
    class Data(
        val reservationEnable: Boolean? = null,
        val liveVideo: LiveVideo? = null,
        val products: List<Product?>? = null
    )

    /**
     * campaignId is a var, so it can be changed after parsing.
     */
    class LiveVideo(val id: String? = null, val title: String? = null, var campaignId: String? = null)
}
