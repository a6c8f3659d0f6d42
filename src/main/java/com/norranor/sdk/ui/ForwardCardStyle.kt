/*
 * Groups every visual setting for the cards into one immutable value: container colors and
 * borders, text colors and sizes, icon tints and vectors for each check state (idle or checking,
 * eligible, not eligible, error), the primary and secondary call-to-action, and the progress
 * spinner. Every property has a default from the dark palette, so `ForwardCardStyle()` alone gives
 * a complete style. Because it is a data class, callers change a few fields with `copy` and keep
 * the rest. `@Immutable` tells Compose that an instance never changes after it is built, so
 * Compose can skip recomposing when it gets an equal style.
 */
package com.norranor.sdk.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Customizable styling for the SDK's cards.
 *
 * All visual properties have defaults.
 * Use [Dark] or [Light] presets, or customize individual properties via copy.
 *
 * Example:
 * ```
 * val style = ForwardCardStyle.Dark.copy(
 *     cardColor = Color(0xFF1A1A1A),
 *     ctaColor = Color(0xFF00C853)
 * )
 * ```
 */
@Immutable
data class ForwardCardStyle(
    // ─────────────────────────────────────────────────────────────────────
    // Card Container
    // ─────────────────────────────────────────────────────────────────────

    /** Card background color. */
    val cardColor: Color = Color(0xFF26252D),

    /** Card border color. */
    val borderColor: Color = Color(0xFF3A3941),

    /** Border color when card is in eligible (highlighted) state. */
    val eligibleBorderColor: Color = Color(0xFF8466D4).copy(alpha = 0.6f),

    /** Corner radius for card container. */
    val cornerRadius: Dp = 14.dp,

    /** Border width for card container. */
    val borderWidth: Dp = 1.dp,

    // ─────────────────────────────────────────────────────────────────────
    // Typography
    // ─────────────────────────────────────────────────────────────────────

    /** Primary text color (headlines). */
    val titleColor: Color = Color(0xFFE7E5EB),

    /** Secondary text color (subtitles, descriptions). */
    val subtitleColor: Color = Color(0xFFA6A4AB),

    /** Headline text size. */
    val titleFontSize: TextUnit = 14.sp,

    /** Subtitle text size. */
    val subtitleFontSize: TextUnit = 12.sp,

    /** Font family for all text (null uses system default). */
    val fontFamily: FontFamily? = null,

    // ─────────────────────────────────────────────────────────────────────
    // Icons
    // ─────────────────────────────────────────────────────────────────────

    /** Default icon tint color. */
    val iconColor: Color = Color(0xFF8466D4),

    /** Icon tint when eligible. */
    val eligibleIconColor: Color = Color(0xFF1FB86A),

    /** Icon tint when not eligible. */
    val notEligibleIconColor: Color = Color(0xFFA6A4AB),

    /** Icon tint in error state. */
    val errorIconColor: Color = Color(0xFFF2726F),

    /** Alpha for icon backgrounds (0-1). */
    val iconBackgroundAlpha: Float = 0.15f,

    /** Whether to show icons at all. */
    val showIcon: Boolean = true,

    // ─────────────────────────────────────────────────────────────────────
    // Check State Icons
    // ─────────────────────────────────────────────────────────────────────

    /** Icon for idle/checking state. */
    val checkIcon: ImageVector = Icons.Outlined.AccountBalanceWallet,

    /** Icon shown when user is eligible. */
    val eligibleIcon: ImageVector = Icons.Rounded.CheckCircle,

    /** Icon shown when user is not eligible. */
    val notEligibleIcon: ImageVector = Icons.Outlined.Info,

    /** Icon shown in error state. */
    val errorIcon: ImageVector = Icons.Rounded.CloudOff,

    // ─────────────────────────────────────────────────────────────────────
    // CTA Button
    // ─────────────────────────────────────────────────────────────────────

    /** Primary CTA button background color. */
    val ctaColor: Color = Color(0xFF8466D4),

    /** Primary CTA button text color. */
    val ctaTextColor: Color = Color.White,

    /** Primary CTA button corner radius (pill shape by default). */
    val ctaCornerRadius: Dp = 17.dp,

    /** Primary CTA button height. */
    val ctaHeight: Dp = 34.dp,

    /** Primary CTA button text size. */
    val ctaFontSize: TextUnit = 13.sp,

    /** Secondary action text color. */
    val secondaryCtaTextColor: Color = Color(0xFF8E72DA),

    /** Secondary action text border color. */
    val secondaryCtaBorderColor: Color = Color(0xFF3A3941),

    // ─────────────────────────────────────────────────────────────────────
    // Progress Indicator
    // ─────────────────────────────────────────────────────────────────────

    /** Progress spinner color. */
    val progressColor: Color = Color(0xFF8466D4),

) {
    /**
     * Both presets are built once, when the class is first loaded, and then shared. This is
     * possible because every property is a `val`. `Dark` is only the default constructor, so under
     * data-class equality it equals any `ForwardCardStyle()`. `Light` overrides colors only.
     * Sizes, radii, font family, icon vectors, `iconBackgroundAlpha` and `showIcon` keep their
     * defaults, so `ctaTextColor` stays white and `ctaHeight` stays 34.dp in both presets. Its
     * eligible border uses alpha 0.5 against Dark's 0.6. A color property added to the class later
     * also needs a value here, or `Light` quietly takes the dark default.
     */
    companion object {
        /**
         * Dark theme preset (default).
         */
        val Dark: ForwardCardStyle = ForwardCardStyle()

        /**
         * Light theme preset.
         * For light-background apps.
         */
        val Light: ForwardCardStyle = ForwardCardStyle(
            cardColor = Color.White,
            borderColor = Color(0xFFE3E1E8),
            eligibleBorderColor = Color(0xFF6A4FC2).copy(alpha = 0.5f),
            titleColor = Color(0xFF1E1D24),
            subtitleColor = Color(0xFF6B6973),
            iconColor = Color(0xFF6A4FC2),
            eligibleIconColor = Color(0xFF138A4F),
            notEligibleIconColor = Color(0xFF6B6973),
            errorIconColor = Color(0xFFC9302C),
            ctaColor = Color(0xFF6A4FC2),
            secondaryCtaTextColor = Color(0xFF6A4FC2),
            secondaryCtaBorderColor = Color(0xFFD5D2DC),
            progressColor = Color(0xFF6A4FC2)
        )
    }
}
