/*
 * Renders a loan eligibility card that checks a list of holdings and then opens the loan journey.
 * The public entry builds a LoanSource, either from a new ForwardSdk or the shared instance, and
 * hands it to a private composable that binds a per-customer ViewModel. That ViewModel exposes a
 * card state, an opening-loan flag and a stream of one-shot events, which are turned into host
 * callbacks or a web journey launched for an activity result. Rendering is kept stateless in
 * EligibilityCardContent, which maps each CardState to a CardRow with a primary or secondary
 * button, so previews can drive it directly.
 */
package com.norranor.sdk.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.norranor.sdk.ForwardConfig
import com.norranor.sdk.ForwardCustomer
import com.norranor.sdk.ForwardJourneyResult
import com.norranor.sdk.ForwardSdk
import com.norranor.sdk.ForwardWebView
import com.norranor.sdk.eligibility.EligibilityResult
import com.norranor.sdk.eligibility.ForwardHolding
import com.norranor.sdk.eligibility.SecurityEligibility

import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.floor

/**
 * A drop-in loan eligibility launcher card. Render it on your holdings / home screen.
 */
@Composable
fun ForwardEligibilityCard(
    holdings: List<ForwardHolding>,
    customer: ForwardCustomer,
    modifier: Modifier = Modifier,
    style: ForwardCardStyle = ForwardCardStyle(),
    texts: ForwardCardTexts = ForwardCardTexts(),
    autoCheck: Boolean = false,
    loanAmountRupees: (EligibilityResult) -> Double = { it.borrowingPowerRupees },
    onEligibilityChecked: (EligibilityResult) -> Unit = {},
    onJourneyFinished: (ForwardJourneyResult) -> Unit = {},
    onError: (Throwable) -> Unit = {},
    /** When null, uses the process-wide [ForwardSdk.getInstance]. */
    config: ForwardConfig? = null,
) {
    // When no explicit config is supplied, fall back to the process-wide instance.
    val source = remember(config, customer) {
        // Because remember caches the result under config and customer, a new ForwardSdk is built
        // only when one of them changes; with config null the shared instance is reused.
        val sdk = config?.let { ForwardSdk(it) } ?: ForwardSdk.getInstance()
        SdkSource(sdk, customer)
    }
    // Only customer.mobile goes into the key, so two cards for the same mobile in one ViewModel
    // store share one ViewModel and its state, while a different mobile gets its own.
    EligibilityCard(
        holdings = holdings,
        source = source,
        // Key per customer so each card keeps its own ViewModel state.
        stateKey = "forward-eligibility-card-${customer.mobile}",
        modifier = modifier,
        style = style,
        texts = texts,
        autoCheck = autoCheck,
        loanAmountRupees = loanAmountRupees,
        onEligibilityChecked = onEligibilityChecked,
        onJourneyFinished = onJourneyFinished,
        onError = onError,
    )
}

/**
 * Binds the card to its ViewModel. It reads state, forwards events to the host callbacks, runs the
 * optional auto-check and hides a result that belongs to other holdings.
 */
@Composable
private fun EligibilityCard(
    holdings: List<ForwardHolding>,
    source: LoanSource,
    stateKey: String,
    modifier: Modifier,
    style: ForwardCardStyle,
    texts: ForwardCardTexts,
    autoCheck: Boolean,
    loanAmountRupees: (EligibilityResult) -> Double,
    onEligibilityChecked: (EligibilityResult) -> Unit,
    onJourneyFinished: (ForwardJourneyResult) -> Unit,
    onError: (Throwable) -> Unit,
) {
    // The key scopes the ViewModel per card, so cards rendered in the same tree never share
    // state. The source is re-bound on every composition so the ViewModel uses the current one.
    val vm: EligibilityCardViewModel = viewModel(
        key = stateKey,
        factory = viewModelFactory { initializer { EligibilityCardViewModel(source) } },
    )
    SideEffect { vm.source = source }

    // These collectors pause while the lifecycle is below STARTED, and each new value recomposes
    // the card.
    val state by vm.state.collectAsStateWithLifecycle()
    val openingLoan by vm.openingLoan.collectAsStateWithLifecycle()

    // Latest callbacks, so the long-lived collectors never invoke a stale lambda.
    val onEligibilityCheckedState = rememberUpdatedState(onEligibilityChecked)
    val onJourneyFinishedState = rememberUpdatedState(onJourneyFinished)
    val onErrorState = rememberUpdatedState(onError)

    // The launcher is registered during composition, before any event can ask it to launch. Its
    // callback reads the updated-state holder, so the result reaches the latest onJourneyFinished.
    // A closed journey gives null and is no finished one, so it is not passed on.
    val webViewLauncher = rememberLauncherForActivityResult(ForwardWebView.Contract()) { result ->
        result?.let(onJourneyFinishedState.value)
    }

    // Collect card events for as long as this ViewModel is shown.
    LaunchedEffect(vm) {
        // The effect is keyed on vm alone, so changed callbacks do not restart the collector; the
        // rememberUpdatedState holders supply the new lambdas. Events are handled one at a time in
        // arrival order, and OpenWebView passes the event's request to the launcher.
        vm.events.collect(EligibilityCardEventCollector(webViewLauncher, onEligibilityCheckedState, onErrorState))
    }

    // Optionally check as soon as the holdings are known. The guard reads the live state, so
    // a card already checked for the same holdings is not checked again.
    LaunchedEffect(autoCheck, holdings) {
        // For example, with autoCheck true, a state of Checked for list A and holdings now list B,
        // the lists differ and check runs. If the holdings change back to a list equal to A, no
        // check runs, because List equality compares elements in order.
        if (autoCheck && (vm.state.value == CardState.Initial || vm.checkedHoldings != holdings)) {
            vm.check(holdings)
        }
    }

    // Stale-result invalidation: once the holdings change, a prior result no longer applies.
    val shown = if (state is CardState.Checked && vm.checkedHoldings != holdings) {
        // Only Checked is masked; Checking, Failure and Initial pass through even when the
        // holdings differ. The ViewModel state itself is left as it is, so switching back to the
        // checked holdings shows that result again without a new check.
        CardState.Initial
    } else {
        state
    }

    // onCheck captures the holdings of this composition. onGetLoan turns the result into an amount
    // through the host's loanAmountRupees, which defaults to borrowingPowerRupees, and passes the
    // web view title along with it.
    EligibilityCardContent(
        state = shown,
        holdingCount = holdings.size,
        openingLoan = openingLoan,
        style = style,
        texts = texts,
        onCheck = { vm.check(holdings) },
        onGetLoan = { result -> vm.getLoan(loanAmountRupees(result), texts.webViewTitle) },
        modifier = modifier,
    )
}

/**
 * Stateless rendering of the card for a given [state], usable without a ViewModel, e.g. in
 * previews.
 */
@Composable
fun EligibilityCardContent(
    state: CardState,
    holdingCount: Int,
    openingLoan: Boolean,
    style: ForwardCardStyle,
    texts: ForwardCardTexts,
    onCheck: () -> Unit,
    onGetLoan: (EligibilityResult) -> Unit,
    modifier: Modifier = Modifier,
) {
    AnimatedContent(
        targetState = state,
        modifier = modifier,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "forward-eligibility-card",
        // Animate only across state-class boundaries; a fresh CardState.Checked (e.g. after
        // re-checking) keeps the same key, so the content updates in place without re-animating.
        contentKey = { it::class },
    ) { s ->
        when (s) {
            is CardState.Initial -> CardRow(
                style = style,
                icon = style.checkIcon,
                iconColor = style.iconColor,
                title = texts.title,
                subtitle = texts.checkSubtitle,
                action = { PrimaryCta(texts.checkCta, style, onClick = onCheck) },
            )
            is CardState.Checking -> CardRow(
                style = style,
                icon = style.checkIcon,
                iconColor = style.iconColor,
                title = texts.title,
                subtitle = texts.checkingSubtitle,
                action = {
                    // Spinner in the CTA slot.
                    Box(Modifier.padding(horizontal = 22.dp), contentAlignment = Alignment.TopStart) {
                        // Shown in the Checking state in place of a button, so this row offers no
                        // action until the check ends.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = style.progressColor,
                            strokeWidth = 2.dp,
                        )
                    }
                },
            )
            is CardState.Checked ->
                if (s.result.portfolioEligible) {
                    // The title shows borrowingPowerRupees as whole rupees, so 197923.75 is shown
                    // as ₹1,97,923. The subtitle sets the result's eligibleCount against
                    // holdingCount, the size of the list passed in.
                    CardRow(
                        style = style,
                        icon = style.eligibleIcon,
                        iconColor = style.eligibleIconColor,
                        title = texts.eligibleTitle(formatRupeesWhole(s.result.borrowingPowerRupees)),
                        subtitle = texts.eligibleSubtitle(s.result.eligibleCount, holdingCount),
                        // Outline marks the eligible state.
                        highlighted = true,
                        action = {
                            PrimaryCta(
                                label = texts.getLoanCta,
                                style = style,
                                loading = openingLoan,
                                onClick = { onGetLoan(s.result) },
                            )
                        },
                    )
                } else {
                    // The subtitle is the first reason in the result, or the default text when
                    // there are none. The recheck button calls the same onCheck as the initial
                    // state.
                    CardRow(
                        style = style,
                        icon = style.notEligibleIcon,
                        iconColor = style.notEligibleIconColor,
                        title = texts.notEligibleTitle,
                        subtitle = s.result.reasons.firstOrNull() ?: texts.notEligibleSubtitle,
                        action = { SecondaryCta(texts.recheckCta, style, onClick = onCheck) },
                    )
                }
            is CardState.Failure -> CardRow(
                style = style,
                icon = style.errorIcon,
                iconColor = style.errorIconColor,
                title = texts.errorTitle,
                subtitle = s.message,
                action = { SecondaryCta(texts.retryCta, style, onClick = onCheck) },
            )
        }
    }
}

/**
 * Lays out one card line: an optional tinted icon, a one-line title and subtitle, and a trailing
 * action slot. highlighted only swaps the border colour.
 */
@Composable
private fun CardRow(
    style: ForwardCardStyle,
    icon: ImageVector,
    iconColor: Color,
    title: String,
    subtitle: String,
    highlighted: Boolean = false,
    action: @Composable () -> Unit,
) {
    // Background and border share one shape, so the fill and the outline line up at the corners.
    val shape = RoundedCornerShape(style.cornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = style.cardColor, shape = shape)
            .border(
                width = style.borderWidth,
                color = if (highlighted) style.eligibleBorderColor else style.borderColor,
                shape = shape,
            )
            .padding(start = 12.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When showIcon is false, both the icon box and its spacer are left out, so the text
        // starts at the row's start padding.
        if (style.showIcon) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(iconColor.copy(alpha = style.iconBackgroundAlpha), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = iconColor,
                )
            }
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the text column all the width left over after the icon and the action.
        // The button keeps its size, and long text is cut with an ellipsis on its single line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = style.titleColor,
                fontSize = style.titleFontSize,
                fontFamily = style.fontFamily,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = style.subtitleColor,
                fontSize = style.subtitleFontSize,
                fontFamily = style.fontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The action is drawn last, at the trailing edge, after a fixed 10 dp gap.
        action()
    }
}

@Composable
private fun PrimaryCta(
    label: String,
    style: ForwardCardStyle,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // While loading, the button is disabled, so taps do nothing while a loan is opening. The
    // disabled colours keep the brand colour at 60% alpha with the same text colour, so the button
    // looks dimmed rather than greyed.
    Button(
        onClick = onClick,
        modifier = Modifier.height(style.ctaHeight),
        enabled = !loading,
        shape = RoundedCornerShape(style.ctaCornerRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = style.ctaColor,
            contentColor = style.ctaTextColor,
            disabledContainerColor = style.ctaColor.copy(alpha = 0.6f),
            disabledContentColor = style.ctaTextColor,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp),
    ) {
        // The spinner takes the label's place and is tinted with the text colour, so the button
        // keeps its height and stays readable against the container.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = style.ctaTextColor,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = label,
                fontSize = style.ctaFontSize,
                fontFamily = style.fontFamily,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun SecondaryCta(
    label: String,
    style: ForwardCardStyle,
    onClick: () -> Unit,
) {
    // Used for the recheck and retry actions. It has no loading state, and its outline is a fixed
    // 1 dp in secondaryCtaBorderColor.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(style.ctaHeight),
        shape = RoundedCornerShape(style.ctaCornerRadius),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = style.secondaryCtaTextColor,
        ),
        border = BorderStroke(1.dp, style.secondaryCtaBorderColor),
        contentPadding = PaddingValues(horizontal = 14.dp),
    ) {
        Text(
            text = label,
            fontSize = style.ctaFontSize,
            fontFamily = style.fontFamily,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Whole-rupee en-IN currency rendering; any fraction is dropped by rounding down. */
internal fun formatRupeesWhole(value: Double): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-IN")).apply {
        // Both fraction limits are zero, so no decimal part is printed. The floor applied first
        // makes the cut a round-down: 1999.99 prints as ₹1,999 instead of the formatter's
        // half-even ₹2,000, and a negative value such as -1.5 moves down to -2.
        maximumFractionDigits = 0
        minimumFractionDigits = 0
    }.format(floor(value))

// ── Previews ─────────────────────────────────────────────────────────────────────────────────

private val previewResult = EligibilityResult(
    portfolioEligible = true,
    reasons = emptyList(),
    borrowingPowerPaise = "19792300".toBigInteger(),
    borrowingPowerFormatted = "₹1,97,923",
    securities = List(5) { i ->
        SecurityEligibility(
            isin = "INE00000000$i",
            eligible = true,
            reasons = emptyList(),
            effectiveHaircutBps = 5000,
            marketValuePaise = null,
            contributionPaise = BigInteger.ZERO,
            contributionFormatted = "₹0",
        )
    },
)

/** All card states side by side. */
@Composable
private fun PreviewStates(style: ForwardCardStyle, texts: ForwardCardTexts = ForwardCardTexts()) {
    // Stacks the cards with a 10 dp gap and starts them at the leading edge, so each state can be
    // compared at the preview width.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // One card per state, plus an ineligible copy of the preview result that carries a reason,
        // so its subtitle shows that reason instead of the default text.
        val states = listOf(
            CardState.Initial,
            CardState.Checking,
            CardState.Checked(previewResult),
            CardState.Checked(
                previewResult.copy(
                    portfolioEligible = false,
                    reasons = listOf("Total eligible value is below the ₹50,000 minimum"),
                ),
            ),
            CardState.Failure("Could not reach Forward. Check your connection and try again."),
        )
        // holdingCount is fixed at 5 to match the five per-security entries, and the callbacks do
        // nothing because there is no ViewModel behind these cards.
        states.forEach { state ->
            EligibilityCardContent(
                state = state,
                holdingCount = 5,
                openingLoan = false,
                style = style,
                texts = texts,
                onCheck = {},
                onGetLoan = {},
            )
        }
    }
}

@Preview(name = "Default (dark)", showBackground = true, backgroundColor = 0xFF1E1D24, widthDp = 380)
@Composable
private fun PreviewDark() {
    // Uses the dark preset with the default texts.
    PreviewStates(style = ForwardCardStyle.Dark)
}

@Preview(name = "Light preset", showBackground = true, backgroundColor = 0xFFF5F5F7, widthDp = 380)
@Composable
private fun PreviewLight() {
    // Uses the light preset with the default texts, on a light background.
    PreviewStates(style = ForwardCardStyle.Light)
}

@Preview(name = "Custom brand", showBackground = true, backgroundColor = 0xFFFFFFFF, widthDp = 380)
@Composable
private fun PreviewCustom() {
    // Builds a brand theme from the light preset by copying it with a few changed fields. The
    // texts override only the check and loan labels and the eligible title, which receives the
    // amount already formatted by formatRupeesWhole.
    val brand = Color(0xFF0B57D0)
    PreviewStates(
        style = ForwardCardStyle.Light.copy(
            eligibleBorderColor = brand,
            cornerRadius = 8.dp,
            iconColor = brand,
            ctaColor = brand,
            ctaCornerRadius = 8.dp,
        ),
        texts = ForwardCardTexts(
            checkCta = "Check now",
            eligibleTitle = { "Get up to $it" },
            getLoanCta = "Apply",
        ),
    )
}
