/*
 * Estimates and draws each planned shot's flight and roll on the planner map, and builds the
 * Spanish detail text shown for a shot. Each shot has a landing mode (auto, stop or roll) that
 * decides whether its estimate assumes the ball stops at the end point; auto stops only when that
 * point lies on a mapped green. estimate chooses the origin, end and club, and calculate passes
 * them to FlightRollModel with wind, rough and terrain lookups. In each frame, beginDrawing
 * empties the hit list, draw runs per shot and records where each arc's bounce lands on screen,
 * and hit later matches a tap against those points to open details.
 */
package es.ixvevio.golfplayer

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import java.util.Locale
import java.util.function.BiConsumer
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Holds per-shot landing modes and the hit points of the last drawing pass, and shares one Paint
 * across every drawing step, so each step sets the style, colour, width and alpha it needs.
 */
class FlightRollOverlay(private val map: PlannerMapView) {
    var settings = FlightRollSettings()
        private set
    /**
     * Keyed by plan index, in insertion order; an index with no entry reads as AUTO through mode,
     * so clearModes puts every shot back to AUTO.
     */
    private val modes = linkedMapOf<Int, LandingMode>()
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Pairs of plan index and screen position of that shot's bounce point, filled by draw and read
     * by hit.
     */
    private val hits = ArrayList<Pair<Int, DoubleArray>>()
    /**
     * Built once, from whatever map.course is at first use.
     */
    private val surfaces by lazy { GroundSurfaceReader(map.course) }
    private val carryHazards by lazy { CarryArcHazards(map.course) }
    var detailsListener: BiConsumer<Int, Boolean>? = null

    /**
     * Hidden when the settings are off, or when the book is on without suggestions.
     */
    fun enabled(): Boolean = settings.enabled && (!map.book.enabled || map.book.suggestions)

    fun configure(value: FlightRollSettings) {
        // Equal settings change nothing, so redundant redraws and change callbacks are skipped.
        if (settings == value) return
        settings = value
        // The change callback is posted to run later, while the redraw is requested at once;
        // setMode instead runs the callback immediately.
        map.post { map.changed.run() }
        map.invalidate()
    }

    fun clearModes() = modes.clear()
    fun mode(index: Int): LandingMode = modes[index] ?: LandingMode.AUTO

    fun setMode(index: Int, mode: LandingMode) {
        modes[index] = mode
        map.changed.run()
        map.invalidate()
    }

    /**
     * In AUTO the text depends on the stored plan point: on a green it reads as stopping,
     * otherwise, including an index outside the plan, as rolling.
     */
    fun modeLabel(index: Int): String = when (mode(index)) {
        LandingMode.AUTO -> map.plan.getOrNull(index)
            ?.takeIf(::onGreen)
            ?.let { "Auto · frenar en green" }
            ?: "Auto · dejar rodar"
        LandingMode.STOP -> "Frenar en el objetivo"
        LandingMode.ROLL -> "Dejar rodar"
    }

    private fun onGreen(point: DoubleArray): Boolean =
        map.course.features.any { it.type == "green" && it.covers(point) }

    /**
     * Arcs are only offered for shots whose stored target is off the green; an index outside the
     * plan gives false.
     */
    fun showsCarryArc(index: Int): Boolean = map.plan.getOrNull(index)?.let { !onGreen(it) } ?: false

    /**
     * Decides whether the estimate assumes the ball stops at the end point or rolls on.
     */
    private fun stop(index: Int, end: DoubleArray): Boolean =
        when (mode(index)) {
            LandingMode.AUTO -> onGreen(end)
            LandingMode.STOP -> true
            LandingMode.ROLL -> false
        }

    /**
     * Terrain height is looked up per point and is null when the course has no terrain.
     */
    private fun calculate(club: Club?, origin: DoubleArray, end: DoubleArray, stop: Boolean): FlightEstimate =
        FlightRollModel.estimate(
            club, origin, end, stop, settings, map.wind,
            rough = surfaces::rough,
        ) { point -> map.course.terrain?.at(point) }

    /** Estimación con el palo indicado; frena en el objetivo si el destino cae en green. */
    fun planningEstimate(club: Club, origin: DoubleArray, end: DoubleArray): FlightEstimate =
        calculate(club, origin, end, onGreen(end))

    /** Alcance del palo concreto con viento, rodada del terreno y desnivel aplicados. */
    fun capacity(club: Club, origin: DoubleArray, end: DoubleArray): Double {
        // Always estimated as rolling, so the result includes rollout regardless of the shot's
        // mode.
        val estimate = calculate(club, origin, end, false)
        val reference = estimate.reference ?: return 0.0
        val carry = club.carryDistance ?: return reference
        // Example: carry 150, reference 160, wind factor 0.95, roll factor 1.0, ground factor 1.2,
        // elevation 3 gives 142.5 + 12 − 3 = 151.5; a negative total is clamped to 0, and a club
        // without carry returns the reference unchanged.
        return maxOf(
            0.0,
            carry * estimate.windFactor +
                (reference - carry) * settings.ball.rollFactor *
                (estimate.ground?.factor ?: GroundSpeed.factor(settings.groundSpeed)) -
                (estimate.elevation ?: 0.0),
        )
    }

    fun estimate(index: Int, prepared: Boolean = false): FlightEstimate? {
        // A prepared estimate starts from the simulated ball when simulation is on; otherwise the
        // origin is the previous plan point, so index 0 has no origin and yields null.
        val origin = if (prepared && map.simulation.enabled) map.simulation.position else map.plan.getOrNull(index - 1)
        // For the selected shot the unprepared estimate ends at the live readout destination
        // instead of the stored plan point.
        val end = if (!prepared && index == map.selected) map.readoutDestination() else map.plan.getOrNull(index)
        // The non-null assertions below rely on this check rejecting missing points.
        if (!CourseMath.valid(origin) || !CourseMath.valid(end)) return null
        val stopping = stop(index, end!!)
        return if (prepared) {
            calculate(map.simulation.preparedClub, origin!!, end, stopping)
        } else {
            // Lets the model pick a club from the bag, honouring whether a driver is allowed for
            // this shot, by evaluating each candidate; without a pick it estimates with no club
            // reference.
            FlightRollModel.suggest(map.clubs, map.driverAllowed(index)) { club ->
                calculate(club, origin!!, end, stopping)
            } ?: calculate(null, origin!!, end, stopping)
        }
    }

    /**
     * The prepared club is used only for the first shot, and only when one has been chosen.
     */
    fun visualEstimate(index: Int): FlightEstimate? =
        estimate(index, index == 1 && map.simulation.preparedClub != null)

    fun readoutClub(): Club? = estimate(map.selected)?.club
    fun beyond(index: Int): Boolean = estimate(index)?.overRange == true

    fun openDetails(index: Int, prepared: Boolean = false) {
        detailsListener?.accept(index, prepared)
    }

    fun meters(value: Double?): String = value?.let(map.measurements::meters) ?: "—"

    /**
     * Lists mapped water and bunker areas along the stored segment, using the estimate's carry,
     * ordered by margin so the tightest comes first.
     */
    fun hazards(index: Int, e: FlightEstimate): List<FlightHazard> {
        val a = map.plan.getOrNull(index - 1) ?: return emptyList()
        val b = map.plan.getOrNull(index) ?: return emptyList()
        val carry = e.carry ?: return emptyList()
        return map.course.features
            .filter { it.type == "water" || it.type == "bunker" }
            .mapNotNull { feature ->
                val range = CourseMath.range(a, b, feature.points) ?: return@mapNotNull null
                // Areas whose front edge lies past the target by more than 0.05 are ignored.
                if (range.front > e.distance + 0.05) return@mapNotNull null
                // Margin is carry minus the far edge: carry 180 over an edge at 170 leaves +10,
                // and a negative value means the flight falls short of clearing it.
                FlightHazard(feature.label(), range.back, carry - range.back)
            }
            .sortedBy { it.margin }
    }

    /**
     * Builds the multi-line explanation shown in the details view; returns a fixed message when no
     * segment can be estimated.
     */
    fun detailText(index: Int, prepared: Boolean): String {
        val e = estimate(index, prepared) ?: return "No hay un tramo disponible."
        return buildString {
            append(e.club?.name ?: "Sin referencia de palo")
            append(" · ")
            append(if (prepared) "elegido" else "sugerido")
            append("\n")
            append("Objetivo real: ").append(meters(e.distance)).append("\n")
            append(modeLabel(index)).append("\n")
            // The plays-like distance is labelled as flight only when the shot stops, otherwise as
            // flight plus roll.
            append("Referencia equivalente en condiciones normales: ≈").append(meters(e.playsLike))
                .append(" (").append(if (e.stop) "vuelo" else "vuelo + rodada").append(")\n")
            append("Referencia: las distancias de tu bolsa para un golpe normal\n")
            append("Bola: ").append(settings.ball.title)
                .append(" · perfil orientativo de rodada ")
                .append((settings.ball.rollFactor * 100).roundToInt())
                .append(" %, sin modificar el vuelo\n")
            // The disclaimer about ball hardness is added only for balls other than the medium
            // profile.
            if (settings.ball != PlayingBall.MEDIUM)
                append("La dureza por sí sola no determina distancia ni spin. ")
                    .append("Este perfil aproxima rodadura; no modela una marca o compresión concreta.\n")
            e.ratio?.let {
                append((it * 100).roundToInt()).append(" % de tu distancia habitual")
                    .append(if (e.overRange) " · supera el alcance" else "")
                    .append("\n")
            }
            append("\n").append(FlightAdjustments.from(e, settings).details(map.unit))
            if (e.overRange)
                append("Este desglose corresponde al alcance de tu golpe normal, ")
                    .append("igual que el arco, no a una llegada garantizada a la diana.\n")
            append("\nPrimer bote estimado: ").append(meters(e.carry))
            append("\nRodadura estimada: ").append(meters(e.rollout))
            append("\nFinal estimado: ").append(meters(e.total)).append("\n")
            if (e.club?.rolloutEstimate != null)
                append("El total de este palo se calculó con tu trayectoria general; ")
                    .append("la rodadura es orientativa.\n")
            if (e.overRange)
                append("El bote y el final se limitan al alcance de tu golpe normal; ")
                    .append("la diana permanece en tu objetivo y se indica el esfuerzo adicional que necesitarías.\n")
            if (e.stop) append("Suponemos que se frena junto al primer bote; no calculamos backspin.\n")
            // A wind factor of 1.03 is shown as "+3.0 % de vuelo"; the text distinguishes wind
            // switched off from wind that was not applied.
            append("\nCorrección de viento: ").append(when {
                !settings.wind -> "apagada"
                !e.windApplied -> "no aplicada"
                else -> String.format(Locale.getDefault(), "%+.1f %% de vuelo", (e.windFactor - 1) * 100)
            }).append("\n")
            append("Desnivel hasta el bote: ").append(when {
                !settings.elevation -> "apagado"
                e.elevation != null -> String.format(Locale.getDefault(), "%+.1f m en el bote", e.elevation)
                else -> "no disponible"
            }).append("\n")
            // Ground speed, rough and roll slope only matter when the ball rolls, so these lines
            // are skipped for stopping shots.
            if (!e.stop) {
                append("Rodadura del campo: ").append(GroundSpeed.label(settings.groundSpeed)).append("\n")
                e.ground?.let {
                    append("Rodadura en calle llana con este ajuste: ≈")
                        .append(meters(it.flatDistance)).append("\n")
                }
                if (e.ground?.roughApplied == true) append("Rough estimado: frenado adicional en ese tramo (aprox. mitad de rodada en rough llano)\n")
                append("Pendiente de rodada: ").append(when {
                    !settings.rollSlope -> "apagada"
                    else -> e.ground?.slopePercent?.let { String.format(Locale.getDefault(), "%+.1f %%", it) }
                        ?: "no disponible"
                }).append("\n")
            }
            e.notes.forEach { append(it).append("\n") }
            // At most the three tightest hazards are listed; the sign is written separately, so
            // the distance uses the absolute margin, e.g. −3 shows as "−3 m" and "muy justo"
            // applies while 0 ≤ margin < 5.
            hazards(index, e).take(3).forEach { hazard ->
                append("\n").append(hazard.name).append(": borde de salida a ")
                    .append(meters(hazard.required)).append(" · margen de vuelo ")
                    .append(if (hazard.margin >= 0) "+" else "−")
                    .append(meters(abs(hazard.margin)))
                    .append(
                        when {
                            hazard.margin < 0 -> " (vuelo insuficiente)"
                            hazard.margin < 5 -> " (muy justo)"
                            else -> " (estimado)"
                        },
                    )
                    .append("\n")
            }
            append("\nEl arco blanco marca el primer bote y sus metros de vuelo estimado; ")
                .append("el tramo dorado, la rodadura. Naranja sobre búnker y rojo sobre agua indican posibles zonas de caída si te desvías hacia ese lado, no una probabilidad de slice ni una penalidad. ")
                .append("Solo se señalan obstáculos cartografiados que coinciden con el arco. ")
                .append("Son estimaciones: no garantizan superar obstáculos. ")
                .append("La velocidad del terreno se guarda para este campo y día; representa humedad, firmeza y siega. El rough inferido de la cartografía frena la rodada. ")
                .append("No se estiman desvíos laterales ni cambios de spin. ")
                .append("El GPS registra la distancia total real, nunca este vuelo estimado.")
        }
    }

    /**
     * Must run before the per-shot draw calls of each frame, or hit could match bounce points from
     * earlier frames.
     */
    fun beginDrawing() = hits.clear()

    fun draw(canvas: Canvas, index: Int) {
        // Since && binds tighter than ||, the last clause means that with more than ten plan
        // points only the selected shot and the first shot are drawn.
        if (!enabled() || map.target != null || !showsCarryArc(index) ||
            map.plan.size > 10 && index != map.selected && index != 1
        ) return
        val e = visualEstimate(index) ?: return
        val carry = e.carry ?: return
        val total = e.total ?: return
        // Very short segments or carries are skipped; this also keeps the divisions by distance
        // below away from zero.
        if (e.distance < 1.0 || carry < 0.2) return
        val a = map.plan[index - 1]
        val b = map.plan[index]
        // Bounce and final are placed along the segment by fraction: carry 180 on a 200 m shot
        // sits at 0.9 of the way.
        val bounce = map.screen(FlightRollModel.point(a, b, carry / e.distance))
        val final = map.screen(FlightRollModel.point(a, b, total / e.distance))
        val reference = map.screen(a)
        val objective = map.screen(b)
        // Nothing is drawn when origin and target fall within one pixel on screen.
        if (hypot(objective[0] - reference[0], objective[1] - reference[1]) < 1) return
        val nearHazard = hazards(index, e).firstOrNull()?.margin?.let { it < 5 } == true
        // Over-range takes priority over a hazard with less than 5 m of margin, which takes
        // priority over the default colour.
        val color = when {
            e.overRange -> 0xFFBB72EF.toInt()
            nearHazard -> 0xFFFFAA75.toInt()
            else -> 0xFFFFE5A2.toInt()
        }
        ink.style = Paint.Style.STROKE
        ink.strokeCap = Paint.Cap.ROUND
        ink.color = color
        ink.strokeWidth = map.dp(1.5f)
        // The roll segment from bounce to final is dashed; the effect is cleared right after so
        // the arc is drawn solid.
        ink.pathEffect = DashPathEffect(floatArrayOf(map.dp(2f), map.dp(4f)), 0f)
        canvas.drawLine(
            bounce[0].toFloat(), bounce[1].toFloat(), final[0].toFloat(), final[1].toFloat(), ink,
        )
        ink.pathEffect = null
        val x = bounce[0].toFloat()
        val y = bounce[1].toFloat()
        // The arc radius in screen pixels, compared with the view width, sets how wide the arc's
        // half angle is.
        val radiusPixels = hypot(
            bounce[0] - reference[0],
            bounce[1] - reference[1],
        )
        // The arc is centred on the origin at carry distance and aimed along the origin-to-target
        // bearing.
        val raw = CarryArc.points(
            a,
            carry,
            FlightRollModel.bearing(a, b),
            CarryArc.halfAngle(radiusPixels, map.width.toDouble()),
        ).map(map::screen)
        if (raw.isEmpty()) return
        // Points are ordered so x increases on screen, which makes text drawn along the path run
        // left to right.
        val points = if (raw.last()[0] < raw.first()[0]) raw.reversed() else raw
        val arc = Path()
        points.forEachIndexed { i, p ->
            if (i == 0) arc.moveTo(p[0].toFloat(), p[1].toFloat()) else arc.lineTo(p[0].toFloat(), p[1].toFloat())
        }
        // Refreshed before crosses and draw use it, both in caption layout and in drawing the arc.
        carryHazards.update(map)
        // Only the selected shot gets a caption.
        val caption = if (index == map.selected) {
            carryCaption(arc, meters(carry))
        } else {
            null
        }
        // Si la leyenda deja hueco, el arco se interrumpe bajo el número.
        val visibleArc = Path()
        // The arc is split around the number only when the chosen caption allows a gap.
        if (caption != null && caption.gap) {
            val measure = PathMeasure(arc, false)
            measure.getSegment(0f, caption.gapStart, visibleArc, true)
            measure.getSegment(caption.gapEnd, measure.length, visibleArc, true)
        } else {
            visibleArc.set(arc)
        }
        // A wider dark stroke is drawn under a thinner white one, outlining the arc against the
        // map.
        ink.color = 0x80203F33.toInt()
        ink.strokeWidth = map.dp(2.3f)
        canvas.drawPath(visibleArc, ink)
        // Arcs other than the selected one are drawn semi-transparent, and their hazard marks use
        // the same alpha.
        val alpha = if (index == map.selected) 0xFF else 0xAA
        ink.color = 0xFFFFFFFF.toInt()
        ink.alpha = alpha
        ink.strokeWidth = map.dp(1f)
        canvas.drawPath(visibleArc, ink)
        ink.strokeWidth = map.dp(1.7f)
        carryHazards.draw(canvas, visibleArc, ink, alpha)
        // Alpha is restored because the Paint is shared with later drawing.
        ink.alpha = 255
        // The label is laid out on the unbroken arc, since caption offsets were measured along
        // that full path.
        caption?.let { drawCarryLabel(canvas, arc, it) }
        // Bounces that are off the play area or under an on-screen control are not recorded, so
        // they cannot be tapped.
        if (map.playArea().contains(x, y) && !map.underControl(x, y)) {
            hits.add(index to bounce)
        }
    }

    /**
     * Offsets are distances along the arc path in pixels; gap says whether the arc may be
     * interrupted under the number.
     */
    private data class CarryCaption(
        val start: Float,
        val number: String,
        val numberStart: Float,
        val gapStart: Float,
        val gapEnd: Float,
        val gap: Boolean,
    )

    private fun carryCaption(path: Path, number: String): CarryCaption? {
        val label = "Vuelo de la bola"
        ink.textSize = map.dp(10f)
        ink.textAlign = Paint.Align.LEFT
        val labelWidth = ink.measureText(label)
        val numberWidth = ink.measureText(number)
        val measure = PathMeasure(path, false)
        /**
         * Gives no caption when the arc is shorter than the longer text plus 20 dp.
         */
        if (measure.length < maxOf(labelWidth, numberWidth) + map.dp(20f)) return null
        val bounds = map.playArea()
        val position = FloatArray(2)
        val tangent = FloatArray(2)
        /**
         * Samples nine points across the label span, offsets each 10 dp along the path's normal,
         * and requires a box around it to stay inside the play area and clear of controls.
         */
        fun clear(start: Float): Boolean =
            (0..8).all { step ->
                measure.getPosTan(start + labelWidth * step / 8f, position, tangent)
                val labelX = position[0] + tangent[1] * map.dp(10f)
                val labelY = position[1] - tangent[0] * map.dp(10f)
                bounds.contains(labelX - map.dp(3f), labelY - map.dp(17f)) &&
                    bounds.contains(labelX + map.dp(3f), labelY + map.dp(16f)) &&
                    !map.underControl(labelX, labelY) &&
                    !map.underControl(position[0], position[1])
            }
        /**
         * Only two placements are tried, 8 dp from the start and 8 dp from the end, and each must
         * pass the clearance check.
         */
        val starts = listOf(map.dp(8f), measure.length - labelWidth - map.dp(8f)).filter(::clear)
        val candidates = starts.map { start ->
            val numberStart = start + (labelWidth - numberWidth) / 2f
            val gapStart = (numberStart - map.dp(4f)).coerceAtLeast(0f)
            // The gap is padded by 4 dp on each side and clamped to the path's ends.
            val gapEnd = (numberStart + numberWidth + map.dp(4f)).coerceAtMost(measure.length)
            CarryCaption(
                start,
                number,
                numberStart,
                gapStart,
                gapEnd,
                !carryHazards.crosses(measure, gapStart, gapEnd),
            )
        }
        /**
         * Prefers a placement with a gap, falls back to one without, and is null when neither
         * position is clear.
         */
        return candidates.firstOrNull { it.gap } ?: candidates.firstOrNull()
    }

    private fun drawCarryLabel(canvas: Canvas, path: Path, caption: CarryCaption) {
        val label = "Vuelo de la bola"
        ink.textSize = map.dp(10f)
        ink.textAlign = Paint.Align.LEFT
        // With a gap the number sits in the break just under the path and the label above it;
        // without one, both are lifted above the line.
        val numberY = if (caption.gap) map.dp(3f) else -map.dp(7f)
        val labelY = -if (caption.gap) map.dp(7f) else map.dp(18f)
        // A dark stroked pass is drawn first and the white fill on top, giving the text an
        // outline.
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = map.dp(2.2f)
        ink.color = 0xB0203F33.toInt()
        canvas.drawTextOnPath(label, path, caption.start, labelY, ink)
        canvas.drawTextOnPath(caption.number, path, caption.numberStart, numberY, ink)
        ink.style = Paint.Style.FILL
        ink.color = 0xFFFFFFFF.toInt()
        canvas.drawTextOnPath(label, path, caption.start, labelY, ink)
        canvas.drawTextOnPath(caption.number, path, caption.numberStart, numberY, ink)
    }

    /**
     * Depends on the hit list from the last drawing pass; the nearest recorded bounce within 20 dp
     * opens details with the same prepared rule as visualEstimate.
     */
    fun hit(x: Float, y: Float): Boolean {
        if (!enabled()) return false
        val nearest = hits.minByOrNull { hypot(x - it.second[0], y - it.second[1]) } ?: return false
        if (hypot(x - nearest.second[0], y - nearest.second[1]) > map.dp(20f)) return false
        openDetails(nearest.first, nearest.first == 1 && map.simulation.preparedClub != null)
        return true
    }

    fun planRoute(route: List<DoubleArray>, tee: Boolean): List<DoubleArray> =
        PlayablePlan.plan(map, route, tee)
}
