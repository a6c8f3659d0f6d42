/*
 * Fetches a customer's loan details through the SDK and shows them on a scrollable screen with
 * pull-to-refresh. ForwardLoanDetailsScreen keeps four pieces of state: the loaded details, a
 * cold-load error message, a refresh flag and a reload counter. Each increment of the counter
 * restarts the fetch effect, and the screen then shows LoanContent, LoanError or a spinner.
 * LoanContent builds the header, available amount, interest, charges and collateral sections from
 * the Panel, LoanRow, Badge and Note helpers. It turns paise and basis points into labels with
 * formatPaise and formatRate. Two previews render LoanContent from fixed sample details.
 */
package com.norranor.sdk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norranor.sdk.ForwardConfig
import com.norranor.sdk.ForwardCustomer
import com.norranor.sdk.ForwardSdk
import com.norranor.sdk.loan.ForwardLoanDetails
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlin.math.floor

/**
 * Loan limit and drawdown screen. Loads the customer's loan details and renders what
 * applies to the loan's current state; pull-to-refresh reloads them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardLoanDetailsScreen(
    customer: ForwardCustomer,
    modifier: Modifier = Modifier,
    style: ForwardCardStyle = ForwardCardStyle(),
    texts: ForwardLoanTexts = ForwardLoanTexts(),
    onLoaded: (ForwardLoanDetails) -> Unit = {},
    onError: (Throwable) -> Unit = {},
    /** Optional config for a dedicated SDK instance; null uses the shared instance. */
    config: ForwardConfig? = null,
) {
    // Keyed on config, so a dedicated instance is built again only when the config changes; with
    // null, the shared instance from getInstance is used.
    val sdk = remember(config) { if (config != null) ForwardSdk(config) else ForwardSdk.getInstance() }
    // Holds the latest callbacks so the effect below calls whichever lambdas the caller passed
    // most recently, without restarting the fetch when they change.
    val currentOnLoaded by rememberUpdatedState(onLoaded)
    val currentOnError by rememberUpdatedState(onError)
    // All four states are keyed on customer, so switching customer drops the old loan, error,
    // refresh flag and counter, and the screen starts again from the spinner.
    var loan by remember(customer) { mutableStateOf<ForwardLoanDetails?>(null) }
    var failure by remember(customer) { mutableStateOf<String?>(null) }
    var refreshing by remember(customer) { mutableStateOf(false) }
    // This counter is used only as an effect key; bumping it from pull-to-refresh or retry
    // restarts the fetch.
    val reload = remember(customer) { mutableIntStateOf(0) }

    // Runs on first composition and again whenever customer or the counter changes; a new key
    // cancels the running fetch before the next one starts.
    LaunchedEffect(customer, reload.intValue) {
        // Clearing the message first lets a retry from the error view fall through to the spinner
        // while the fetch runs. For example, with failure set, pressing retry moves the counter
        // from 0 to 1, failure becomes null and the spinner shows.
        failure = null
        try {
            val fresh = sdk.fetchLoanDetails(customer)
            loan = fresh
            currentOnLoaded(fresh)
        } catch (e: CancellationException) {
            // A newer fetch, a new customer or leaving the screen cancelled this one; no failure.
            throw e
        } catch (e: Exception) {
            // Keep any loaded state on a refresh failure; only error out from cold. A failure
            // without a message still needs a non-null value, or the spinner would stay.
            if (loan == null) failure = e.message ?: e.toString()
            // The error callback fires on every failure, cold or refresh, even when the visible
            // loan is kept.
            currentOnError(e)
        } finally {
            // Placed in finally so the pull indicator stops after both success and failure; a
            // cancelled fetch leaves it to the fetch that replaced it.
            if (isActive) refreshing = false
        }
    }

    // A pull sets refreshing before bumping the counter, so the indicator stays visible until the
    // restarted effect's finally clears it.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            reload.intValue += 1
        },
        modifier = modifier.fillMaxSize(),
    ) {
        // Loaded details take priority over an error, so a failed refresh still shows the last
        // good loan; the spinner appears only when there is neither.
        when {
            // loan is a delegated property and cannot be smart-cast, so !! relies on the non-null
            // check in this branch's condition.
            loan != null -> LoanContent(loan!!, style, texts)
            // Retry bumps the counter without setting refreshing, so no pull indicator appears;
            // the spinner branch covers the wait instead.
            failure != null -> LoanError(style, texts, onRetry = { reload.intValue += 1 })
            else ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = style.progressColor)
                }
        }
    }
}

/**
 * Takes already-loaded details and does no fetching, so it can be drawn directly, as the previews
 * below do.
 */
@Composable
fun LoanContent(
    loan: ForwardLoanDetails,
    style: ForwardCardStyle,
    texts: ForwardLoanTexts,
) {
    // Scrolls vertically because the sections can be taller than the screen; the padding frames
    // every section.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp),
    ) {
        // ── Header: title + subtitle + (only once the LAN is live) account & status.
        Text(
            text = texts.title,
            color = style.titleColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = style.fontFamily,
        )
        Text(
            text = texts.subtitle,
            color = style.subtitleColor,
            fontSize = style.subtitleFontSize,
            fontFamily = style.fontFamily,
            modifier = Modifier.padding(top = 4.dp),
        )

        // Nothing credit-related until the loan is live.
        if (!loan.isLive) {
            // A loan that is not live gets only the header and a note built from currentStep.
            // return@Column ends the column's content here, so none of the amount panels follow.
            Spacer(Modifier.height(18.dp))
            Note(texts.notActive(loan.currentStep), style)
            return@Column
        } else {
            // Copied into a local val so the null check smart-casts it to String for the Text
            // below.
            val lan = loan.lan
            // A live loan without a lan skips the account row and badge but still shows every
            // amount section.
            if (lan != null) {
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f takes the remaining width, which pushes the badge to the row's
                    // end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = texts.loanAccount,
                            color = style.subtitleColor,
                            fontSize = style.subtitleFontSize,
                            fontFamily = style.fontFamily,
                        )
                        Text(
                            text = lan,
                            color = style.titleColor,
                            fontSize = style.titleFontSize,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = style.fontFamily,
                        )
                    }
                    // The badge reads active once anything has been disbursed; with disbursedPaise
                    // at zero it reads ready to withdraw.
                    Badge(if (loan.disbursedPaise > 0) texts.active else texts.readyToWithdraw, style)
                }
            }
        }

        // ── AVAILABLE hero ────────────────────────────────────────────────────
        Spacer(Modifier.height(18.dp))
        Text(
            text = texts.available,
            color = style.subtitleColor,
            fontSize = style.subtitleFontSize,
            fontFamily = style.fontFamily,
        )
        // Shows availablePaise as the details report it, without computing it here; the sample's
        // 3,600,000 paise passes to formatRupeesWhole as 36000.0 rupees.
        Text(
            text = formatPaise(loan.availablePaise),
            color = style.titleColor,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = style.fontFamily,
        )
        // Withdrawn and limit sit side by side with a 10 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = texts.withdrawn(formatPaise(loan.disbursedPaise)),
                color = style.subtitleColor,
                fontSize = style.subtitleFontSize,
                fontFamily = style.fontFamily,
            )
            Text(
                text = texts.limit(formatPaise(loan.sanctionedPaise)),
                color = style.subtitleColor,
                fontSize = style.subtitleFontSize,
                fontFamily = style.fontFamily,
            )
        }
        // The pending note appears only for a positive pending amount; zero hides it.
        if (loan.pendingDisbursementPaise > 0) {
            Spacer(Modifier.height(10.dp))
            Note(texts.pendingDisbursement(formatPaise(loan.pendingDisbursementPaise)), style)
        }

        // ── INTEREST ──────────────────────────────────────────────────────────
        Spacer(Modifier.height(20.dp))
        Panel(texts.interest, style) {
            // A null rate shows a dash instead of a formatted percent.
            LoanRow(texts.interestRate, loan.interestRateBps?.let { formatRate(it) } ?: "—", style)
            // Due-now is the only bold interest row, so the amount payable now stands out.
            LoanRow(texts.dueNow, formatPaise(loan.dueNowPaise), style, strong = true)
            LoanRow(texts.accruedNotDue, formatPaise(loan.interestAccruedNotDuePaise), style)
            // last = true drops the divider after the final row so it does not sit against the
            // card's bottom edge.
            LoanRow(texts.thisMonth, formatPaise(loan.currentMonthlyInterestPaise), style, last = true)
        }

        // ── CHARGES ───────────────────────────────────────────────────────────
        Spacer(Modifier.height(12.dp))
        Panel(texts.charges, style) {
            LoanRow(texts.processingFee, formatPaise(loan.processingFeesPaise), style)
            LoanRow(texts.outstandingCharges, formatPaise(loan.outstandingChargesPaise), style, last = true)
        }

        // ── COLLATERAL (only if there is drawing power) ───────────────────────
        if (loan.drawingPowerPaise > 0) {
            // The collateral panel is drawn only when drawing power is positive.
            Spacer(Modifier.height(12.dp))
            Panel(texts.collateral, style) {
                LoanRow(texts.drawingPower, formatPaise(loan.drawingPowerPaise), style, last = true)
            }
        }

        // Trailing space so the last card does not end flush with the scroll's end.
        Spacer(Modifier.height(24.dp))
    }
}

/** Inline error with retry — for a failed cold load. */
@Composable
private fun LoanError(
    style: ForwardCardStyle,
    texts: ForwardLoanTexts,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, so accessibility services skip the icon and the title text
        // below describes the error.
        Icon(
            style.errorIcon,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = style.errorIconColor,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = texts.errorTitle,
            color = style.titleColor,
            fontSize = style.titleFontSize,
            fontWeight = FontWeight.SemiBold,
            fontFamily = style.fontFamily,
        )
        Text(
            text = texts.errorSubtitle,
            color = style.subtitleColor,
            fontSize = style.subtitleFontSize,
            fontFamily = style.fontFamily,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(16.dp))
        // The retry button uses the secondary call-to-action border and text colours with the
        // style's corner radius.
        OutlinedButton(
            onClick = onRetry,
            shape = RoundedCornerShape(style.ctaCornerRadius),
            border = BorderStroke(1.dp, style.secondaryCtaBorderColor),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = style.secondaryCtaTextColor),
        ) {
            Text(text = texts.retryCta, fontSize = style.ctaFontSize, fontFamily = style.fontFamily)
        }
    }
}

// ── Layout helpers ───────────────────────────────────────────────────────────

/** A captioned card grouping a set of [LoanRow]s. */
@Composable
private fun Panel(
    title: String,
    style: ForwardCardStyle,
    content: @Composable () -> Unit,
) {
    // Panel emits its caption and card as two siblings with no wrapper, so they stack vertically
    // only because every caller places Panel inside a Column.
    Text(
        text = title,
        color = style.subtitleColor,
        fontSize = style.subtitleFontSize,
        fontWeight = FontWeight.SemiBold,
        fontFamily = style.fontFamily,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    // Only horizontal padding is applied here, because each LoanRow adds its own vertical padding.
    Surface(
        shape = RoundedCornerShape(style.cornerRadius),
        color = style.cardColor,
        border = BorderStroke(style.borderWidth, style.borderColor),
    ) { Column(modifier = Modifier.padding(horizontal = 14.dp)) { content() } }
}

/**
 * The label takes the remaining width, so values line up at the right edge; a divider follows
 * unless last is set.
 */
@Composable
private fun LoanRow(
    label: String,
    value: String,
    style: ForwardCardStyle,
    strong: Boolean = false,
    last: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = style.subtitleColor,
            fontSize = style.subtitleFontSize,
            fontFamily = style.fontFamily,
            modifier = Modifier.weight(1f),
        )
        // strong switches the value from medium to bold weight.
        Text(
            text = value,
            color = style.titleColor,
            fontSize = style.titleFontSize,
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Medium,
            fontFamily = style.fontFamily,
        )
    }
    if (!last) HorizontalDivider(color = style.borderColor)
}

@Composable
private fun Badge(
    label: String,
    style: ForwardCardStyle,
) {
    // The background is eligibleIconColor at iconBackgroundAlpha, and the label uses the same
    // colour at full opacity, giving a tinted pill.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = style.eligibleIconColor.copy(alpha = style.iconBackgroundAlpha),
    ) {
        Text(
            text = label,
            color = style.eligibleIconColor,
            fontSize = style.subtitleFontSize,
            fontWeight = FontWeight.SemiBold,
            fontFamily = style.fontFamily,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/** A bordered informational note card (not a list group). */
@Composable
private fun Note(
    text: String,
    style: ForwardCardStyle,
) {
    // Uses the same shape, fill and border as Panel's card but holds a single padded text instead
    // of rows.
    Surface(
        shape = RoundedCornerShape(style.cornerRadius),
        color = style.cardColor,
        border = BorderStroke(style.borderWidth, style.borderColor),
    ) {
        Text(
            text = text,
            color = style.subtitleColor,
            fontSize = style.subtitleFontSize,
            fontFamily = style.fontFamily,
            modifier = Modifier.padding(14.dp),
        )
    }
}

/** Paise → rupee label, formatted by [formatRupeesWhole]. */
fun formatPaise(paise: Long): String = formatRupeesWhole(paise / 100.0)

/** Basis points → percent-per-annum label: 1050 → "10.5% p.a.", 900 → "9% p.a.". */
fun formatRate(bps: Int): String {
    // Divides as a Double, so 1050 becomes 10.5 and 900 becomes 9.0.
    val pct = bps / 100.0
    // A whole percent is printed without its decimal part, so 9.0 becomes "9". Otherwise the
    // Double's text is kept, with trailing zeros and any dangling point trimmed, so 10.5 stays
    // "10.5".
    val whole = if (pct == floor(pct)) pct.toLong().toString() else pct.toString().trimEnd('0').trimEnd('.')
    return "$whole% p.a."
}

// ── Previews ─────────────────────────────────────────────────────────────────

private val previewLoan =
    ForwardLoanDetails(
        sanctionedPaise = 6_000_000L,
        disbursedPaise = 2_400_000L,
        availablePaise = 3_600_000L,
        drawingPowerPaise = 6_150_000L,
        outstandingChargesPaise = 118_000L,
        interestRateBps = 1050,
        interestDuePaise = 42_000L,
        interestAccruedNotDuePaise = 18_000L,
        currentMonthlyInterestPaise = 21_000L,
        lan = "LAN00012345",
    )

/**
 * Sample details: a limit of 6,000,000 paise with 2,400,000 withdrawn leaves 3,600,000 available.
 * On the live path, the positive disbursed amount selects the active badge, the positive drawing
 * power shows the collateral panel, and 1050 bps renders "10.5% p.a.".
 */
@Preview(showBackground = true, backgroundColor = 0xFF17161C)
@Composable
private fun LoanDetailsDarkPreview() {
    LoanContent(
        loan = previewLoan,
        style = ForwardCardStyle.Dark,
        texts = ForwardLoanTexts(),
    )
}

/**
 * Details with only currentStep given, every other field taken from the constructor's defaults;
 * currentStep feeds the note text when isLive is false.
 */
@Preview(showBackground = true)
@Composable
private fun LoanDetailsNotActivePreview() {
    LoanContent(
        loan =
            ForwardLoanDetails(
                currentStep = "HOLDINGS_PENDING",
            ),
        style = ForwardCardStyle.Light,
        texts = ForwardLoanTexts(),
    )
}
