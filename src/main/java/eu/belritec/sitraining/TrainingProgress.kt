package eu.belritec.sitraining

/**
 * Progress for one training: its date, a course-code label, and the best time
 * in seconds with the lap count.
 */
data class TrainingProgress(
    val trainingId: Long,
    val trainingTitle: String,
    val date: String,
    val courseCodes: String,
    val bestSeconds: Int,
    val laps: Int,
)
