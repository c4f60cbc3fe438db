/*
 * Sends a request of kind "them_gio" or "doi_diem" to the paired server and exposes its progress
 * as a StateFlow of RequestUi. start creates the request and, except for "doi_diem", polls while
 * the status stays "cho". A final status goes to finish, which shows Done and then runs one sync.
 * Each start or reset cancels the previous job, so only the latest job keeps updating ui.
 */
package vn.talrevik.aiicontrol.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.talrevik.aiicontrol.data.Store
import vn.talrevik.aiicontrol.net.ApiClient
import vn.talrevik.aiicontrol.sync.SyncEngine

class RequestViewModel(app: Application) : AndroidViewModel(app) {
    private val _ui = MutableStateFlow<RequestUi>(RequestUi.Idle)
    val ui: StateFlow<RequestUi> = _ui
    private var job: Job? = null

    /**
     * Returns null when the device is not paired, so start can report Failed without any network
     * call.
     */
    private fun client(): ApiClient? {
        val s = Store.get(getApplication())
        return if (s.paired) ApiClient(s.server!!, s.token) else null
    }

    fun reset() { job?.cancel(); _ui.value = RequestUi.Idle }

    fun sendMoreTime(minutes: Int, note: String) = start("them_gio", minutes, note)
    fun exchangePoints(minutes: Int) = start("doi_diem", minutes, null)

    private fun start(kind: String, minutes: Int, note: String?) {
        val c = client() ?: run { _ui.value = RequestUi.Failed("Máy chưa được ghép với bố mẹ."); return }
        // Cancel before publishing Sending so an older job cannot later overwrite this request's
        // state.
        job?.cancel()
        _ui.value = RequestUi.Sending
        job = viewModelScope.launch {
            try {
                val created = withContext(Dispatchers.IO) { c.createRequest(kind, minutes, note = note) }
                var status = created.status
                // Chỉ chờ bố mẹ duyệt khi không phải đổi điểm.
                if (kind != "doi_diem" && status == "cho") {
                    _ui.value = RequestUi.Waiting(kind)
                    // Chờ bố mẹ duyệt — poll mỗi 5 giây, tối đa ~20 phút.
                    var tries = 0
                    // 240 tries at 5000 ms each is 1,200 s, the ~20 minutes in the comment above.
                    while (status == "cho" && tries < 240) {
                        delay(5000)
                        status = withContext(Dispatchers.IO) {
                            // A failed poll counts as still "cho", so network errors only use up a
                            // try.
                            runCatching { c.getRequest(created.id).status }.getOrDefault("cho")
                        }
                        tries++
                    }
                    if (status == "cho") {
                        _ui.value = RequestUi.Failed("Bố mẹ chưa trả lời. Con thử xin lại sau nhé.")
                        return@launch
                    }
                }
                finish(kind, status)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.value = RequestUi.Failed("Chưa gửi được. Kiểm tra mạng rồi thử lại.")
            }
        }
    }

    private suspend fun finish(kind: String, status: String) {
        // Done is published before the sync, so the UI does not wait for it.
        _ui.value = RequestUi.Done(kind, status)
        // Đồng bộ ngay, bỏ qua lỗi.
        withContext(Dispatchers.IO) { runCatching { SyncEngine.syncOnce(getApplication()) } }
    }
}
