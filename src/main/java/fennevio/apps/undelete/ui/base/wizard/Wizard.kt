/*
 * Step-by-step view: a WizardBuilder DSL collects pages into one flat list, build hands that list
 * to the wizard, and show moves between pages. currentPage is the page asked for, and
 * presentedPage is the one the SlidePresenter has actually put up; present closes the gap between
 * them. The buttons act on the current page, calling its own listener if it has one and otherwise
 * moving one page or exiting. refresh copies the current page's settings onto the shared button
 * bar.
 */
package fennevio.apps.undelete.ui.base.wizard

import android.content.Context
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import fennevio.apps.undelete.R

/**
 * Shows one page at a time, sliding through a SlidePresenter, above a bar with Back, Cancel, an
 * action button, Help and Next. The pages are WizardBuilders made with the builder DSL.
 */
class Wizard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val presenter: SlidePresenter
    private val backButton: Button
    private val cancelButton: Button
    private val actionButton: Button
    private val helpButton: Button
    private val nextButton: Button

    private var pages: List<WizardBuilder> = emptyList()
    /**
     * One inflated view per page, kept until setPages gets a new list; builders use default
     * equality, so the key is the builder object itself.
     */
    private val pageViews = HashMap<WizardBuilder, View>()
    private var onExit: () -> Unit = {}

    /** Told the index of each page that comes to the front. */
    var onPageChanged: (Int) -> Unit = {}

    /** The page shown last; the presenter may still be sliding towards it. */
    var currentPage = -1
        private set
    private var presentedPage = -1

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.wizard, this, true)
        presenter = findViewById<SlidePresenter>(R.id.wizardPages)!!
        backButton = findViewById<Button>(R.id.wizardBack)!!
        cancelButton = findViewById<Button>(R.id.wizardCancel)!!
        actionButton = findViewById<Button>(R.id.wizardAction)!!
        helpButton = findViewById<Button>(R.id.wizardHelp)!!
        nextButton = findViewById<Button>(R.id.wizardNext)!!

        // onClick returns Unit, so the default after ?: runs only when there is no current page or
        // the page set no listener of its own.
        backButton.setOnClickListener { v -> page()?.onBack?.onClick(v) ?: show(currentPage - 1) }
        nextButton.setOnClickListener { v -> page()?.onNext?.onClick(v) ?: show(currentPage + 1) }
        cancelButton.setOnClickListener { v -> page()?.onCancel?.onClick(v) ?: onExit() }
        // The action button has no default; without the page's listener a tap does nothing.
        actionButton.setOnClickListener { v -> page()?.onButton?.onClick(v) }
        helpButton.setOnClickListener {
            page()?.let { p ->
                AlertDialog.Builder(context).setTitle(p.helpTitle).setMessage(p.helpText)
                        .setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    fun builder() = WizardBuilder(this, null)

    fun setOnExit(onExit: () -> Unit) {
        this.onExit = onExit
    }

    /** The same pages again (a rebuild) keep the page shown. */
    fun setPages(pages: List<WizardBuilder>) {
        // List equality compares the builders one by one, so only the same builders in the same
        // order count as the same pages.
        if (pages == this.pages) return
        this.pages = pages
        pageViews.clear()
        currentPage = -1
    }

    fun setCurrentPage(page: Int) = show(page)

    /**
     * Brings a page to the front, passing over skipped pages in the direction of travel. Going
     * past either end exits; the page already in front is only refreshed.
     */
    fun show(step: Int) {
        // With page 2 skipped, show(2) from page 1 goes forward to 3, and from 3 it goes back to
        // 1. Asking for the current page counts as forward.
        val forward = step >= currentPage
        var i = step
        while (i in pages.indices && pages[i].skipped) i += if (forward) 1 else -1
        if (i !in pages.indices) {
            onExit()
            return
        }
        // onPageChanged and then onShow run only when the page really changes; refresh runs every
        // time.
        if (i != currentPage) {
            currentPage = i
            present()
            onPageChanged(i)
            pages[i].onShow()
        }
        refresh(pages[i])
    }

    private fun page() = pages.getOrNull(currentPage)

    /** A page asked for while a slide runs is shown when that slide ends. */
    private fun present() {
        if (presentedPage == currentPage) return
        val view = pageView(pages[currentPage])
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // presentedPage advances only when showView returns true; otherwise it keeps the old
        // index, so a later present call, such as the one posted from the end action, tries again.
        if (presenter.showView(view, { post { present() } }, currentPage < presentedPage, lp)) {
            presentedPage = currentPage
        }
    }

    /**
     * Inflated without attaching to a parent, and the page's own view goes into wizardContent only
     * on first use; a view set after that is not shown.
     */
    private fun pageView(page: WizardBuilder) = pageViews.getOrPut(page) {
        LayoutInflater.from(context).inflate(R.layout.wizard_page, presenter, false).also { v ->
            page.view?.let { v.findViewById<FrameLayout>(R.id.wizardContent)!!.addView(it) }
        }
    }

    internal fun refresh(page: WizardBuilder) {
        // Changes to pages that are not in front are ignored here; show reads their settings when
        // it brings them forward and calls refresh.
        if (page !== page()) return
        val v = pageView(page)
        // A resource of 0 means none: empty title or text, and a hidden action or help button.
        v.findViewById<TextView>(R.id.wizardTitle)!!.text = if (page.titleRes != 0) context.getText(page.titleRes) else ""
        v.findViewById<TextView>(R.id.wizardText)!!.text = if (page.textRes != 0) context.getText(page.textRes) else ""
        backButton.visibility = if (page.backEnabled) View.VISIBLE else View.GONE
        cancelButton.visibility = if (page.cancelEnabled) View.VISIBLE else View.GONE
        actionButton.visibility = if (page.buttonText != 0) View.VISIBLE else View.GONE
        if (page.buttonText != 0) actionButton.setText(page.buttonText)
        helpButton.visibility = if (page.helpTitle != 0) View.VISIBLE else View.GONE
        nextButton.isEnabled = page.nextEnabledWhen?.invoke(page) ?: page.nextEnabled
    }

    /**
     * One page of the wizard, and the DSL that makes the pages: step { } adds a page to the
     * wizard's list, build() hands that list to the wizard.
     */
    class WizardBuilder internal constructor(private val wizard: Wizard, private val root: WizardBuilder?) {
        /**
         * Only the root builder's list is used; pages made by step point to the root, so a step
         * nested inside another page still lands in the same flat list.
         */
        private val pages = ArrayList<WizardBuilder>()

        internal var titleRes = 0
        internal var textRes = 0
        internal var buttonText = 0
        internal var helpTitle = 0
        internal var helpText = 0
        /**
         * Defaults: Next enabled, Back shown, Cancel hidden, and nothing skipped.
         */
        internal var nextEnabled = true
        internal var nextEnabledWhen: ((WizardBuilder) -> Boolean)? = null
        internal var backEnabled = true
        internal var cancelEnabled = false
        internal var skipIf: () -> Boolean = { false }
        internal var skipped = false
        internal var view: View? = null
        internal var onBack: View.OnClickListener? = null
        internal var onNext: View.OnClickListener? = null
        internal var onCancel: View.OnClickListener? = null
        internal var onButton: View.OnClickListener? = null
        internal var onShow: () -> Unit = {}

        /** The pages made so far, in order; their indexes are the step numbers. */
        val steps: List<WizardBuilder> get() = (root ?: this).pages.toList()

        fun step(init: WizardBuilder.() -> Unit): WizardBuilder {
            // The page is added before init runs, so call order fixes its index; setters inside
            // init call refresh, which does nothing until the page is current.
            val page = WizardBuilder(wizard, root ?: this)
            (root ?: this).pages.add(page)
            page.init()
            return page
        }

        /** Sets the pages on the wizard, then decides which of them are skipped. */
        fun build(): Wizard {
            val list = steps
            wizard.setPages(list)
            // skipIf is evaluated only here, after setPages. A rebuild with the same pages keeps
            // the current page but decides the skips again, and show reads the stored result.
            list.forEach { it.skipped = it.skipIf() }
            return wizard
        }

        fun show(step: Int) = wizard.show(step)

        fun navigate(step: Int) = wizard.show(step)

        fun skipIf(rule: () -> Boolean) {
            skipIf = rule
        }

        fun setTitle(res: Int) = changed { titleRes = res }

        fun title(res: Int) = setTitle(res)

        fun setText(res: Int) = changed { textRes = res }

        fun text(res: Int) = setText(res)

        fun setButtonText(res: Int) = changed { buttonText = res }

        fun setHelp(titleRes: Int, bodyRes: Int) = changed {
            helpTitle = titleRes
            helpText = bodyRes
        }

        fun setNextEnabled(enabled: Boolean) = changed { nextEnabled = enabled }

        /** Once set, the rule decides Next at every refresh. */
        fun setNextEnabledWhen(rule: (WizardBuilder) -> Boolean) = changed { nextEnabledWhen = rule }

        fun setBackEnabled(enabled: Boolean) = changed { backEnabled = enabled }

        fun setCancelEnabled(enabled: Boolean) = changed { cancelEnabled = enabled }

        /** The page's own content, shown under its title and text. */
        fun setView(view: View) {
            this.view = view
        }

        fun setOnBack(listener: View.OnClickListener) {
            onBack = listener
        }

        fun setOnNext(listener: View.OnClickListener) {
            onNext = listener
        }

        fun setOnCancel(listener: View.OnClickListener) {
            onCancel = listener
        }

        fun setOnButton(listener: View.OnClickListener) {
            onButton = listener
        }

        /** Runs each time the page comes to the front. */
        fun onShow(action: () -> Unit) {
            onShow = action
        }

        private fun changed(change: () -> Unit) {
            change()
            // Every setter that goes through changed updates the bar at once if its page is in
            // front.
            wizard.refresh(this)
        }
    }
}
