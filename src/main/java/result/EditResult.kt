/*
 * The cases are data classes, so events with equal fields compare equal. Because the hierarchy is
 * sealed, a when over EditResult needs no else branch.
 */
package result

/**
 * Events of one video edit job (trim or compress), keyed by the job's id: started, progress in
 * percent, the written file, or finished without a file (cancelled or failed).
 */
sealed class EditResult {
    data class Start(val id: Int) : EditResult()
    data class Progress(val id: Int, val progress: Float) : EditResult()
    data class Success(val id: Int, val path: String) : EditResult()
    data class Finished(val id: Int, val cancelled: Boolean) : EditResult()
}
