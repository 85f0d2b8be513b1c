/*
 * Shows a dialog that cannot be dismissed by an outside touch, bound to an injected view model,
 * and saves the user's choice when the view model signals close. onCreate injects the dependencies
 * that onCreateView later uses to bind the layout and subscribe to the close stream. show skips a
 * tag that is already showing.
 */
package jp.lorbeza.app.view.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentManager
import base.BaseDialogFragment
import jp.lorbeza.app.databinding.TimelineFavoriteBinding
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import jp.lorbeza.app.R
import jp.lorbeza.app.LorbezaApplication
import jp.lorbeza.app.viewmodel.TimelineFavoriteViewModel
import preference.PreferenceService
import util.FragmentManagerUtil

class TimelineFavoriteDialogFragment : BaseDialogFragment() {

    companion object {
        fun newInstance(): TimelineFavoriteDialogFragment {
            return TimelineFavoriteDialogFragment()
        }
    }

    @Inject
    lateinit var viewModel: TimelineFavoriteViewModel

    @Inject
    lateinit var preferenceService: PreferenceService

    private val disposables = CompositeDisposable()

    private lateinit var binding: TimelineFavoriteBinding

    private fun setupViewModel(): Boolean {
        // The subscription is kept in disposables. A checked value of true stores false, which
        // turns the dialog off for later.
        return disposables.addAll(
            viewModel.closeEvent()
                .subscribe { checked: Boolean ->
                    preferenceService.setTimelineFavoriteDialogEnabled(!checked)
                    this@TimelineFavoriteDialogFragment.dialog?.dismiss()
                }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must run here, before onCreateView reads viewModel, because reading a lateinit
        // field before it is set throws.
        super.onCreate(savedInstanceState)
        (activity?.application as LorbezaApplication).appComponent().inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no context attached, this falls back to the base class's default dialog.
        return context?.let{
            Dialog(it, R.style.LorbezaTimelineFavoriteDialog).apply {
                setCanceledOnTouchOutside(false)
            }
        }?: super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val inflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate<TimelineFavoriteBinding>(inflater, R.layout.timeline_favorite, null, false).apply {
            vm = viewModel
        }

        setupViewModel()

        return binding.root
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (FragmentManagerUtil.isAlreadyShowing(manager, tag)) {
            return
        }
        // showNow runs the fragment transaction at once rather than scheduling it.
        super.showNow(manager, tag)
    }

}
