/*
 * Plans the shots of one golf hole on top of the course map. It builds a chain of points from a
 * tee to the flag and draws it as dashed segments with markers, distance labels, a drag tab and an
 * arrow toward an off-screen target. `configure` loads the profile and bag, then `buildPlan` seeds
 * `guide` and `plan`, and `restore` may replace the plan with a stored one. A drag runs through
 * `moveTarget`, `movePlannedTarget` and `recalculateAfter`, and `stopDrag` ends it with `save`.
 * `plan`, the identity set `fixed` and `selected` are shared by all of these. The readout methods
 * build the panel text for the selected segment or for a tapped contour held in `target`.
 */
package es.ixvevio.golfplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlannerMapView extends CourseMapView {
	/**
	 * Callback that receives the multi-line text built by showMeasurementDetail; while it is null,
	 * no detail is shown.
	 */
	interface Detail {
		void show(String text);
	}

	/**
	 * Ordered points. Index 0 is where play starts and each later index is a target. Segment i
	 * runs from plan[i-1] to plan[i], so valid segment and target indices are 1 to size-1.
	 */
	final List<double[]> plan = new ArrayList<>();
	/**
	 * Tee point, then the interior route points, then the flag. It is the progression that route
	 * planning follows, and restore replaces its first element with the restored origin.
	 */
	final List<double[]> guide = new ArrayList<>();
	/**
	 * Backed by an IdentityHashMap, so membership follows the array instance, not its coordinates.
	 * A clone of a pinned point is not pinned, and any code that replaces a point in plan must
	 * also swap it here.
	 */
	final Set<double[]> fixed = Collections.newSetFromMap(new IdentityHashMap<>());
	final Runnable changed;
	final String storageKey;
	/**
	 * Parallel to badges: badges[i] is the touch rectangle for segment badgeSegments[i]. onDraw
	 * clears and refills both on every frame.
	 */
	final List<Integer> badgeSegments = new ArrayList<>();
	/**
	 * Distance mode followed by each club's id, distances and automatic flag. A change forces a
	 * replan in configure, and restore only accepts a plan saved under the same signature.
	 */
	String signature = "";
	String distanceMode = "carry";
	Detail detail;
	/** Asks the host to show another hole; set by the screen, called by the round. */
	IntConsumer holeRequested;
	final List<RectF> badges = new ArrayList<>();
	final MeasurementOverlay measurements = new MeasurementOverlay(this);
	final SimulationOverlay simulation =
			new SimulationOverlay(this);
	final CourseBook book = new CourseBook(this);
	final LocationCamera locationCamera =
			new LocationCamera(this);
	final DeviceGps gps =
			new DeviceGps(this);
	final FlightRollOverlay flight =
			new FlightRollOverlay(this);
	/**
	 * Zoom at which the hole was last fitted or the view resized. Label sizes scale with the
	 * square root of the current zoom divided by this value.
	 */
	double labelBaseZoom = 1;

	String profileHandicap = "";
	String profileCategory = "";
	String profileTee = "";
	float greenHeaderWidth;
	float greenHeaderHeight;
	float topInset;
	float noticeInset;
	double[] flagPosition;
	boolean manualFlag;

	List<Club> clubs = new ArrayList<>();
	String unit = "m";
	boolean rightHand = true;
	/**
	 * selected is the index of the chosen target or segment. drag is -1 when no drag is active,
	 * otherwise the index of the target being dragged.
	 */
	int selected = 1, drag = -1;
	/**
	 * Starts at -1, so the first configure call always builds a plan.
	 */
	int configuredHole = -1;
	String teeSet = "";
	boolean draggingFinalTarget;
	/**
	 * End point held fixed while a target is dragged: a clone of the flag when the final target is
	 * dragged, otherwise a clone of the plan's last point at press time.
	 */
	double[] dragDestination;
	/**
	 * offsetX and offsetY hold the finger's distance from the target's marker at press time, so
	 * the target keeps that offset instead of jumping under the finger.
	 */
	float fingerX, fingerY, offsetX, offsetY;
	long frameTime, lastReadout;
	/**
	 * Reposts itself on every animation frame while a drag is active. Each step is scaled by the
	 * elapsed time in 16 ms frames, with the elapsed time clamped to 1..40 ms. For example, 32 ms
	 * gives 2 frames and a 100 ms stall gives 2.5.
	 */
	private final Runnable autoPan = new Runnable() {
		@Override
		public void run() {
			// Returning before postOnAnimation is what ends the loop once stopDrag sets drag to
			// -1.
			if (drag < 1) return;
			long now = SystemClock.uptimeMillis();
			float frames = Math.min(40, Math.max(1, now - frameTime)) / 16f;
			frameTime = now;
			// edge gives -1..1 by how deep the finger sits in the 54 dp border band. A full value
			// moves 6 dp per frame, and dividing by zoom converts screen pixels into map units.
			double pixelsX = edge(fingerX, dp(18), getWidth() - dp(18)) * dp(6)
					* frames / zoom;
			double pixelsY = edge(fingerY, dp(headerBottom()), getHeight() - dp(panelBottom() + 8))
					* dp(6) * frames / zoom;
			if (pixelsX != 0 || pixelsY != 0) {
				// Rotates the screen-space step by -angle into map axes before shifting the
				// centre. moveTarget then re-projects the still finger, so the target moves along
				// with the panning map.
				cx += Math.cos(-angle) * pixelsX - Math.sin(-angle) * pixelsY;
				cy += Math.sin(-angle) * pixelsX + Math.cos(-angle) * pixelsY;
				moveTarget();
				invalidate();
			}
			postOnAnimation(this);
		}
	};

	PlannerMapView(Context context, CourseModel course, String storageKey, Runnable changed) {
		// Passes a no-op listener to the base view.
		super(context, course, ignored -> { });
		this.storageKey = storageKey;
		this.changed = changed;
		// Bottom reserve in dp for the panel, kept until updatePanelInset supplies the measured
		// value.
		scaleBottom = 228;
		setContentDescription("Planificador del hoyo. Toca un objetivo para seleccionarlo y arrastra "
				+ "su tirador lateral. El mapa se desplaza al acercarlo a un borde. Toca una etiqueta "
				+ "para ver los datos del tramo.");
	}

	/**
	 * Scales base by the square root of the zoom ratio, then clamps to 14..25 when base is at
	 * least 18 and to 7..18 otherwise. For example, base 9 at four times labelBaseZoom gives 18,
	 * and at a quarter gives 4.5, which is raised to 7.
	 */
	float labelSize(float base) {
		double minimum = base >= 18 ? 14 : 7;
		double maximum = base >= 18 ? 25 : 18;
		return (float) Math.max(minimum, Math.min(maximum,
				base * Math.sqrt(zoom / Math.max(.001, labelBaseZoom))));
	}

	/**
	 * Copies the profile into this view and into any simulation session, then rebuilds the bag
	 * signature. The same hole with an unchanged bag only redraws. Otherwise the plan is rebuilt,
	 * the hole framed, and a stored plan restored or the book notified.
	 */
	void configure(int hole, Profile profile) {
		profileHandicap = profile.getHandicap();
		profileCategory = profile.getRatingCategory();
		profileTee = profile.getPreferredTee();
		if (simulation.session != null) {
			simulation.session.profileHandicap = profileHandicap;
			simulation.session.profileCategory = profileCategory;
			simulation.session.profileTee = profileTee;
			simulation.session.cardTee = teeSet;
		}
		clubs = profile.getClubs();
		unit = profile.getUnit();
		distanceMode = profile.getDistanceMode();
		String side = profile.getHandleSide();
		// Example: side "auto" with hand "left" gives false, which puts the drag tab on the left
		// of a target first.
		rightHand = side.equals("right")
				|| side.equals("auto") && !profile.getHand().equals("left");
		StringBuilder bagSignature =
				new StringBuilder(distanceMode);
		for (Club club : clubs) {
			bagSignature.append(club.getId()).append(':')
					.append(club.getDistance()).append(':')
					.append(club.getCarryDistance()).append(':')
					.append(club.getTotalDistance()).append(':')
					.append(club.getAutomatic()).append(';');
		}
		boolean bagChanged = !signature.equals(bagSignature.toString());
		signature = bagSignature.toString();
		// This early return skips replanning and does not post changed.
		if (configuredHole == hole && !bagChanged) {
			invalidate();
			return;
		}
		// The tee set is chosen again only when the hole changes. A bag change on the same hole
		// keeps the current teeSet.
		if (configuredHole != hole) {
			teeSet = book.enabled ? book.teeSet
					: simulation.session == null ? "" : simulation.session.selectedTeeSet(hole);
			locationCamera.resetForHole();
		}
		configuredHole = hole;
		this.hole = hole;
		// buildPlan must run first because fitHole frames from plan[0]. labelBaseZoom is taken
		// after fitting, so labels start at their base size.
		buildPlan();
		fitHole(hole);
		labelBaseZoom = zoom;
		if (book.enabled) book.onHole();
		else restore();
		if (simulation.enabled) {
			simulation.restoreTeeChoice();
			simulation.onHole();
		}
		measurements.refresh();
		// Posted, so the host's callback runs after this layout pass rather than inside it.
		post(changed);
		invalidate();
	}

	@Override
	void setLayers(MapSettings visible, WindData windData) {
		// Both comparisons are made before super replaces layers and wind. Wind is compared by
		// reference.
		boolean visibilityChanged = !layers.getVisible().equals(visible.getVisible());
		boolean weatherChanged = wind != windData;
		super.setLayers(visible, windData);
		if (visibilityChanged) measurements.refresh();
		else if (!weatherChanged || !flight.enabled()) return;
		post(changed);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		labelBaseZoom = zoom;
		// No reframe while a simulation preview is showing or the simulation is off.
		if (!simulation.enabled || simulation.preview()) return;
		post(() -> locationCamera.reframe(simulation.position));
	}

	/** The course's tee sets (id, name and colour), as the start dialogs offer them. */
	List<JSONObject> getTees() {
		return RoundStartData.INSTANCE.choices(course, new JSONObject(), hole, false);
	}

	/** The course file's record of the hole (route, tee set, ...); empty when it has none. */
	JSONObject holeGeometry(int hole) {
		JSONObject geometry = course.holes.optJSONObject(hole - 1);
		return geometry == null ? new JSONObject() : geometry;
	}

	/** Frames the whole of the given hole. */
	void showHole(int hole) {
		super.fitHole(hole);
	}

	/**
	 * If the session rejects the choice, the error is reported and teeSet and the plan stay as
	 * they were.
	 */
	void chooseTee(String set) {
		if (simulation.session != null) {
			try {
				simulation.session.chooseTee(hole, set);
			} catch (Exception error) {
				simulation.error(error);
				return;
			}
		}
		teeSet = set;
		buildPlan();
		if (simulation.enabled) simulation.onHole();
		save();
		fitHole(hole);
		invalidate();
	}

	/**
	 * In book mode the book resets itself. Otherwise the tee goes back to the session's choice, or
	 * to the default when there is no session, and the plan is rebuilt and saved.
	 */
	void resetPlan() {
		if (book.enabled) {
			book.reset();
			fitHole(hole);
			return;
		}
		teeSet = simulation.session == null ? "" : simulation.session.selectedTeeSet(hole);
		buildPlan();
		if (simulation.enabled) simulation.onHole();
		save();
		fitHole(hole);
		invalidate();
	}

	/**
	 * Returns the course's name for the tee whose set equals teeSet, or the generic label when
	 * none matches.
	 */
	String teeLabel() {
		for (CourseModel.Feature tee : course.tees(hole)) {
			if (tee.set != null && tee.set.equals(teeSet)) return course.teeName(tee);
		}
		return "Salida";
	}

	/**
	 * Loads the flag first, because the plan ends at it. Every list and the contour target are
	 * cleared before a new tee and route are chosen.
	 */
	void buildPlan() {
		loadFlag();
		plan.clear();
		guide.clear();
		fixed.clear();
		target = null;
		double[] flag = flagPosition;
		CourseModel.Feature tee = null, route = null;
		// Picks the tee. By default it is the first one. With no teeSet, the last tee whose set or
		// colour matches the fixed values is preferred. With a teeSet, the first exact set match
		// wins and ends the loop.
		for (CourseModel.Feature candidate : course.tees(hole)) {
			if (tee == null) tee = candidate;
			if (teeSet.isEmpty() && ("yellow".equals(candidate.set)
					|| "#f4d35e".equals(candidate.color))) tee = candidate;
			if (!teeSet.isEmpty() && teeSet.equals(candidate.set)) {
				tee = candidate;
				break;
			}
		}
		// During a game, a teeSet that no tee of this hole carries leaves the plan empty instead
		// of falling back to another tee.
		if (simulation.session != null && simulation.session.hasGame() && !teeSet.isEmpty()) {
			boolean hasSelection = false;
			for (var current : course.tees(hole)) {
				if (teeSet.equals(current.set)) hasSelection = true;
			}
			if (!hasSelection) tee = null;
		}
		// Without a tee or a flag the plan stays empty. Callers check plan.size() before indexing
		// with selected.
		if (tee == null || flag == null) {
			selected = 1;
			return;
		}
		// An empty teeSet adopts the chosen tee's set.
		if (teeSet.isEmpty()) teeSet = tee.set == null ? "" : tee.set;
		String selectedRouteId =
				course.holes.optJSONObject(hole - 1).optString("teeRouteId", "");
		// Route choice: the first route of the hole, replaced by any route whose id equals the
		// hole's teeRouteId; the last such match wins.
		for (CourseModel.Feature candidate : course.features) {
			if (candidate.type.equals("route") && candidate.hole == hole) {
				if (route == null || candidate.id.equals(selectedRouteId)) route = candidate;
			}
		}
		// Clones keep later edits to guide and plan from changing the course's own feature points.
		guide.add(tee.points.get(0).clone());
		// Only interior route points are used. The route's ends are replaced by the tee point and
		// the flag.
		if (route != null && route.points.size() > 2) {
			for (int i = 1; i < route.points.size() - 1; i++) {
				guide.add(route.points.get(i).clone());
			}
		}
		guide.add(flag.clone());
		flight.clearModes();
		plan.addAll(planRoute(guide, true));
		selected = 1;
	}

	/**
	 * Uses the book's reference plan when the book is on and suggestions are off or it has no
	 * distances. Otherwise the playable planner fills targets along the progression.
	 */
	List<double[]> planRoute(List<double[]> progression, boolean startsAtTee) {
		if (book.enabled && (!book.suggestions || !book.hasDistances())) {
			return book.referencePlan(progression);
		}
		return PlayablePlan.plan(this, progression, startsAtTee);
	}

	void recalculateAfter(int index) {
		recalculateAfter(index, null);
	}

	/**
	 * Keeps plan[0..index] and replans from that target to the end point. Example: plan [T,A,B,F]
	 * with index 1 keeps [T,A], plans A to F, and appends the tail without its first point, which
	 * is A again.
	 */
	private void recalculateAfter(int index, double[] forcedTarget) {
		if (index < 1 || index >= plan.size()) return;
		// A target on the green ends the plan: everything after it is dropped and no replanning
		// happens.
		if (onGreen(plan.get(index))) {
			trimAfter(index);
			selected = index;
			return;
		}
		// A forced end point replaces whatever followed the target. When the target is already
		// last, the flag is appended so there is an end to plan toward.
		if (forcedTarget != null) {
			trimAfter(index);
			plan.add(forcedTarget.clone());
		} else if (index == plan.size() - 1) {
			if (flagPosition == null) return;
			plan.add(flagPosition.clone());
		}
		double[] target = plan.get(index);
		List<double[]> next;
		if (flight.enabled() && index < plan.size() - 1) {
			next = new ArrayList<>(plan.subList(0, index + 1));
			List<double[]> tail = planRoute(
					RoutePlanner.between(guide, target, plan.get(plan.size() - 1)), false);
			for (int i = 1; i < tail.size(); i++) next.add(tail.get(i));
		} else {
			next = new ArrayList<>(plan.subList(0, index + 1));
			List<double[]> tail = planRoute(
					RoutePlanner.between(guide, target, plan.get(plan.size() - 1)), false);
			for (int i = 1; i < tail.size(); i++) next.add(tail.get(i));
		}
		plan.clear();
		plan.addAll(next);
		// retainAll on the identity set drops arrays no longer in plan, because array equality is
		// by reference. The target just moved is then pinned.
		fixed.retainAll(plan);
		fixed.add(target);
		selected = index;
	}

	/**
	 * The driver is only offered for shot 1 and never on a par 3. In book mode it is refused only
	 * when play starts from GPS away from a tee; in simulation, only when the shot is not from the
	 * tee.
	 */
	boolean driverAllowed(int shot) {
		if (shot != 1 || course.par(hole) == 3) return false;
		if (book.enabled) return !book.fromGps() || nearTee(book.origin);
		return !simulation.enabled || simulation.fromTee();
	}

	/**
	 * True when the point lies within 20, in CourseMath.distance units, of any tee's first point.
	 * A null point gives false.
	 */
	boolean nearTee(double[] point) {
		if (point == null) return false;
		for (CourseModel.Feature tee : course.tees(hole)) {
			if (CourseMath.distance(point, tee.points.get(0)) <= 20) return true;
		}
		return false;
	}

	/**
	 * Base key for this hole's plan. save and loadFlag append suffixes such as ":pins", ":bag",
	 * ":flag" and ":tee" to it.
	 */
	String prefKey() {
		return storageKey + ":v2:" + hole;
	}

	/**
	 * Book mode hands storage to the book. Otherwise the flag is always stored, but the plan is
	 * only written outside simulation, as point arrays plus the indices of pinned points. apply
	 * writes asynchronously, and any exception skips the write.
	 */
	void save() {
		if (book.enabled) book.rememberPlan();
		else {
			storeFlag();
			if (!simulation.enabled) {
				try {
					JSONArray points = new JSONArray(), pins = new JSONArray();
					for (int i = 0; i < plan.size(); i++) {
						points.put(new JSONArray(plan.get(i)));
						if (fixed.contains(plan.get(i))) pins.put(i);
					}
					// Writing false for ":flag" keeps loadFlag from reading this plan's last point
					// as a flag position.
					getContext().getSharedPreferences("plans", Context.MODE_PRIVATE)
							.edit().putString(prefKey(), points.toString())
							.putString(prefKey() + ":pins", pins.toString())
							.putString(prefKey() + ":bag", signature)
							.putBoolean(prefKey() + ":flag", false)
							.putString(prefKey() + ":tee", teeSet).apply();
				} catch (Exception ignored) { }
			}
		}
		// The readout refresh and changed run even when nothing was written.
		measurements.refresh();
		changed.run();
	}

	/**
	 * Replaces the built plan only if the stored bag signature matches, the current plan has at
	 * least two points, the stored one has 2..220 points, and every point lies on the course. Any
	 * failed check leaves the built plan untouched.
	 */
	void restore() {
		try {
			SharedPreferences prefs = getContext().getSharedPreferences("plans", Context.MODE_PRIVATE);
			if (!signature.equals(prefs.getString(prefKey() + ":bag", ""))) return;
			String value = prefs.getString(prefKey(), null);
			if (value == null || plan.size() < 2) return;
			JSONArray points = new JSONArray(value);
			if (points.length() < 2 || points.length() > 220) return;
			List<double[]> restored = new ArrayList<>();
			for (int i = 0; i < points.length(); i++) {
				double[] point = CourseModel.coord(points.getJSONArray(i));
				if (!course.contains(point)) return;
				restored.add(point);
			}
			plan.clear();
			plan.addAll(restored);
			fixed.clear();
			JSONArray pins = new JSONArray(prefs.getString(prefKey() + ":pins", "[]"));
			for (int i = 0; i < pins.length(); i++) {
				int index = pins.getInt(i);
				// Only interior indices are pinned, so the origin and the end point are never
				// marked fixed.
				if (index > 0 && index < plan.size() - 1) fixed.add(plan.get(index));
			}
			teeSet = prefs.getString(prefKey() + ":tee", teeSet);
			// Keeps the route guide starting at the restored origin, and clamps selected to the
			// restored length.
			guide.set(0, plan.get(0));
			selected = Math.min(selected, plan.size() - 1);
		} catch (Exception ignored) { }
	}

	/**
	 * Book mode without suggestions never flags a shot, and flight mode uses its own rule.
	 * Otherwise a shot is beyond when it exceeds the bag's reach by more than 0.5. Example: reach
	 * 230 flags 231 but not 230.4. A reach of 0, with no distances, never flags.
	 */
	boolean beyond(int shot) {
		if (book.enabled && !book.suggestions) return false;
		if (flight.enabled()) return flight.beyond(shot);
		double maximum = RoutePlanner.reach(clubs, driverAllowed(shot));
		return maximum > 0 && CourseMath.distance(plan.get(shot - 1), plan.get(shot)) > maximum + .5;
	}

	/**
	 * Index 0, the origin, is always drawn white.
	 */
	int targetInk(int index) {
		return index > 0 && beyond(index) ? 0xffff6b61 : Color.WHITE;
	}

	/**
	 * Checks run in order: book origin, plan length, bag distances, then whether the selected shot
	 * is beyond reach.
	 */
	String status() {
		if (book.enabled && book.origin == null) {
			return book.fromGps() ? gps.label() : "Elige unas barras disponibles";
		}
		if (plan.size() < 2) return "Faltan el green o las salidas";
		if (RoutePlanner.reach(clubs, true) <= 0) return "A\u00f1ade distancias a tu bolsa para proponer golpes";
		// Putts are not counted, so a plan of 4 points reports 3 shots.
		return selected > 0 && beyond(selected)
				? "Tramo " + selected + " \u00b7 fuera de tu distancia habitual"
				: (plan.size() - 1) + " golpes hasta el green \u00b7 sin putts";
	}

	/**
	 * Never less than 145 dp, whatever panel inset was reported.
	 */
	float panelBottom() { return Math.max(145, scaleBottom); }
	float headerBottom() { return topInset + 8; }
	/**
	 * Values are in dp and converted with dp(). The top clears the green header plus 24 dp when
	 * the header has a height, with a floor of topInset + 24. For example, a 40 dp header gives
	 * topInset + 64.
	 */
	RectF cameraArea() {
		float greenHeaderTop = topInset + Math.max(24,
				greenHeaderHeight > 0 ? greenHeaderHeight + 8 + 16 : 0);
		return new RectF(dp(40), dp(greenHeaderTop), getWidth() - dp(76),
				getHeight() - dp(panelBottom() + 24));
	}
	RectF headerArea() { return new RectF(getWidth() - dp(60), dp(topInset), getWidth(),
			dp(topInset + MapChrome.HEADER_BOTTOM)); }
	RectF greenHeaderArea() {
		return new RectF(dp(MapChrome.GREEN_HEADER_LEFT), dp(topInset + MapChrome.GREEN_HEADER_TOP), dp(MapChrome.GREEN_HEADER_LEFT + greenHeaderWidth),
				dp(topInset + MapChrome.GREEN_HEADER_TOP + greenHeaderHeight));
	}
	/**
	 * The green header only counts as a control while it has a height.
	 */
	RectF[] controlAreas() {
		return greenHeaderHeight > 0
				? new RectF[] { headerArea(), sideControlsArea(), greenHeaderArea() }
				: new RectF[] { headerArea(), sideControlsArea() };
	}
	boolean underControl(float x, float y) {
		for (RectF area : controlAreas()) if (area.contains(x, y)) return true;
		return false;
	}
	boolean overlapsControl(RectF area) {
		for (RectF control : controlAreas()) if (RectF.intersects(area, control)) return true;
		return false;
	}

	/**
	 * Non-finite or negative insets become 0, and changes under half a dp are ignored. The reframe
	 * is posted so it uses the new layout, and only once the view is initialized and the camera is
	 * following.
	 */
	void updateTopInset(float inset) {
		float value = Float.isFinite(inset) ? Math.max(0, inset) : 0;
		if (Math.abs(topInset - value) < .5f) return;
		topInset = value;
		invalidate();
		if (initialized) post(() -> {
			if (!locationCamera.following) return;
			if (simulation.enabled && !simulation.preview()) {
				if (simulation.isSimulated() || gps.ready()) locationCamera.reframe(simulation.position);
			} else {
				fitHole(hole);
			}
		});
	}

	/**
	 * Same half-dp threshold and posted reframe as updateTopInset, but without the initialized
	 * check.
	 */
	void updatePanelInset(float bottomInset) {
		if (Math.abs(scaleBottom - bottomInset) < .5f) return;
		scaleBottom = bottomInset;
		invalidate();
		post(() -> {
			if (!locationCamera.following) return;
			if (simulation.enabled && !simulation.preview()) {
				if (simulation.isSimulated() || gps.ready()) locationCamera.reframe(simulation.position);
			} else {
				fitHole(hole);
			}
		});
	}

	void updateGreenHeader(float width, float height) {
		float safeWidth = Float.isFinite(width) ? Math.max(0, width) : 0;
		float safeHeight = Float.isFinite(height) ? Math.max(0, height) : 0;
		if (Math.abs(greenHeaderWidth - safeWidth) < .5f
				&& Math.abs(greenHeaderHeight - safeHeight) < .5f) return;
		greenHeaderWidth = safeWidth;
		greenHeaderHeight = safeHeight;
		invalidate();
		post(() -> {
			// Skips reframing while a target is being dragged, so the map does not jump under the
			// finger.
			if (!locationCamera.following || drag >= 1) return;
			if (simulation.enabled && !simulation.preview()) {
				if (simulation.isSimulated() || gps.ready()) locationCamera.reframe(simulation.position);
			} else {
				fitHole(hole);
			}
		});
	}
	/**
	 * Resumes following the book origin, or the simulated or GPS position when one is available.
	 * Otherwise it frames the whole hole.
	 */
	void centerPlay() {
		if (book.enabled) {
			if (book.origin != null) locationCamera.resume(book.origin);
			else fitHole(hole);
			return;
		}
		if (simulation.preview()) {
			fitHole(hole);
		} else if (simulation.enabled && (simulation.isSimulated() || gps.ready())) {
			locationCamera.resume(simulation.position);
		} else {
			fitHole(hole);
		}
	}

	/**
	 * Frames from the plan's origin when the camera can build a frame for it. With an empty plan
	 * or no frame, it falls back to the base fit.
	 */
	@Override
	void fitHole(int hole) {
		this.hole = hole;
		double[] origin = plan.isEmpty() ? null : plan.get(0);
		MapFrame frame = origin == null ? null : locationCamera.frame(origin);
		if (frame != null) frame.apply(this);
		else super.fitHole(hole);
	}

	/**
	 * Bottom edge also leaves room for noticeInset, so targets and labels stay clear of any notice
	 * strip.
	 */
	RectF playArea() { return new RectF(dp(12), dp(headerBottom()), getWidth() - dp(12),
			getHeight() - dp(panelBottom() + noticeInset + 12)); }

	boolean hasClubTags() {
		for (Club club : clubs) if (ClubTags.INSTANCE.normalize(club.getNfcTagId()) != null) return true;
		return false;
	}

	/**
	 * Heights are turned into dp units with getHeight()/dp(1). In book mode the area covers a 104
	 * dp log block, a 6 dp gap, and 4 dp padding above the rail bottom. Otherwise it spans the
	 * rail, sized for five buttons when a club has an NFC tag.
	 */
	RectF sideControlsArea() {
		if (book.enabled) {
			float bookLogHeight = 104f;
			float bookGap = 6f;
			float bookInset = 4f;
			float baseBottom = getHeight() / dp(1) - panelBottom() - MapChrome.RAIL_BOTTOM_GAP;
			float bookLogTop = baseBottom - bookLogHeight - bookGap;
			return new RectF(getWidth() - dp(60), dp(bookLogTop - bookInset),
					getWidth(), dp(baseBottom + bookInset));
		}
		float sideInset = 4;
		float railHeight = getHeight() / dp(1) - topInset;
		float top = topInset + MapChrome.railTop(railHeight, panelBottom(), hasClubTags() ? 5 : 4);
		float bottom = topInset + MapChrome.railBottom(railHeight, panelBottom());
		// A prepared club widens the rail area to 74 dp.
		boolean clubPrepared = simulation.preparedClub != null;
		return new RectF(getWidth() - dp((clubPrepared ? 74 : MapChrome.BUTTON_WIDTH) + sideInset),
				dp(top) - dp(sideInset), getWidth(), dp(bottom + sideInset));
	}

	/**
	 * Screen position of the drag tab. During a drag it is the finger itself. It is hidden while a
	 * contour is selected or the target is off the play area or under a control.
	 */
	double[] handle() {
		if (selected <= 0 || selected >= plan.size() || target != null) return null;
		if (drag >= 1) return new double[]{fingerX, fingerY};
		double[] point = screen(plan.get(selected));
		RectF area = playArea();
		if (!area.contains((float) point[0], (float) point[1])
				|| underControl((float) point[0], (float) point[1])) return null;
		// The play area shrinks and the controls and labels grow by about 26 to 28 dp, more than
		// the tab's 23 dp drawn radius, so the whole tab stays clear of them.
		area.inset(dp(26), dp(26));
		RectF[] controls = controlAreas();
		for (RectF control : controls) control.inset(-dp(26), -dp(26));
		List<RectF> labels = new ArrayList<>();
		for (int segment = 1; segment < plan.size(); segment++) {
			double[] anchor = shotLabelPosition(segment);
			if (anchor != null) {
				RectF label = shotLabelBounds(segment, anchor);
				label.inset(-dp(28), -dp(28));
				labels.add(label);
			}
		}
		int side = rightHand ? 1 : -1;
		// Candidates are tried in order: three on the hand side, three on the other side, then
		// straight below and straight above. For example, a right-handed player first gets 58 dp
		// right and 44 dp down. The first clear spot wins, or null if none is clear.
		for (int[] offset : new int[][]{
				{side * 58, 44}, {side * 68, 0}, {side * 58, -44},
				{-side * 58, 44}, {-side * 68, 0}, {-side * 58, -44},
				{0, 72}, {0, -72}
		}) {
			double x = point[0] + dp(offset[0]), y = point[1] + dp(offset[1]);
			boolean blocked = false;
			for (RectF control : controls) blocked |= control.contains((float) x, (float) y);
			for (RectF label : labels) blocked |= label.contains((float) x, (float) y);
			if (area.contains((float) x, (float) y) && !blocked) return new double[]{x, y};
		}
		return null;
	}

	/**
	 * Edge arrow for a selected target that lies outside the play area or under a control. Returns
	 * x, y and the angle in radians from the arrow to the target.
	 */
	double[] offscreenTarget() {
		if (drag >= 1 || target != null || selected < 1 || selected >= plan.size()) return null;
		double[] point = screen(plan.get(selected));
		RectF area = playArea();
		if (area.contains((float) point[0], (float) point[1])
				&& !underControl((float) point[0], (float) point[1])) return null;
		area.inset(dp(38), dp(20));
		if (area.width() <= 0 || area.height() <= 0) return null;
		double x = point[0] - area.centerX(), y = point[1] - area.centerY();
		// The smaller ratio makes the line from the centre stop at the nearer edge. Example: a 200
		// by 100 area with the target 300 right of centre gives ratio 1/3, so the arrow sits 100
		// right, on the right edge.
		double ratio = Math.min(area.width() / 2f / Math.max(.001, Math.abs(x)),
				area.height() / 2f / Math.max(.001, Math.abs(y)));
		double arrowX = area.centerX() + x * ratio;
		double arrowY = area.centerY() + y * ratio;
		for (RectF control : controlAreas()) {
			// Checked before the inset because inset changes the rectangle. After inflating by 22
			// dp, a blocked arrow moves below the green header or to the left of any other
			// control.
			boolean greenHeader = greenHeaderHeight > 0 && control.equals(greenHeaderArea());
			control.inset(-dp(22), -dp(22));
			if (control.contains((float) arrowX, (float) arrowY)) {
				if (greenHeader) arrowY = control.bottom + dp(2);
				else arrowX = control.left - dp(2);
			}
		}
		return new double[]{arrowX, arrowY, Math.atan2(point[1] - arrowY, point[0] - arrowX)};
	}

	/**
	 * Converts the target's screen offset from the play-area centre into map units along the
	 * rotated axes. It shifts the centre by that much and pauses camera following, so the view
	 * stays put.
	 */
	void centerSelected() {
		if (selected < 1 || selected >= plan.size()) return;
		locationCamera.pause();
		RectF area = playArea();
		double[] point = screen(plan.get(selected));
		double x = (point[0] - area.centerX()) / zoom;
		double y = (point[1] - area.centerY()) / zoom;
		cx += Math.cos(-angle) * x - Math.sin(-angle) * y;
		cy += Math.sin(-angle) * x + Math.cos(-angle) * y;
		invalidate();
	}

	/**
	 * Finds where to draw a segment's distance label. The normal is flipped to point right on
	 * screen, so a side keeps the same meaning whichever way the segment runs. Clearance pushes
	 * the label's nearest edge 5 dp off the line. Returns null when no placement avoids every
	 * control.
	 */
	double[] shotLabelPosition(int index) {
		String distance = measurements.meters(CourseMath.distance(plan.get(index - 1), plan.get(index)));
		prepareShotLabel(index);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float halfWidth = paint.measureText(distance) / 2f + dp(8);
		float halfHeight = (metrics.descent - metrics.ascent) / 2f + dp(4);
		RectF[] controls = controlAreas();
		double[] start = screen(plan.get(index - 1));
		double[] end = screen(plan.get(index));
		double dx = end[0] - start[0], dy = end[1] - start[1];
		double length = Math.hypot(dx, dy);
		double normalX = length > 0 ? dy / length : 1;
		double normalY = length > 0 ? -dx / length : 0;
		if (normalX < 0) {
			normalX = -normalX;
			normalY = -normalY;
		}
		double clearance = dp(5) + Math.abs(normalX) * halfWidth + Math.abs(normalY) * halfHeight;
		// drawText positions text by its baseline, so this shift centres the text's height on the
		// chosen point.
		double baseline = -(metrics.ascent + metrics.descent) / 2f;
		// Odd segments try the +1 side first and even ones the -1 side, so labels on a zig-zag
		// alternate. The third attempt centres the label on the line.
		int preferredSide = index % 2 == 0 ? -1 : 1;
		// Mode 0 uses the whole play area. Each control then adds three modes: left of it, above
		// it and below it. For example, two controls give 7 modes of 3 attempts each.
		for (int mode = 0; mode < controls.length * 3 + 1; mode++) {
			RectF area = playArea();
			if (mode > 0) {
				RectF control = controls[(mode - 1) / 3];
				int exclusion = (mode - 1) % 3;
				if (exclusion == 0) area.right = Math.min(area.right, control.left - dp(4));
				if (exclusion == 1) area.bottom = Math.min(area.bottom, control.top - dp(4));
				if (exclusion == 2) area.top = Math.max(area.top, control.bottom + dp(4));
			}
			// The area shrinks by the label's half extents, so any centre place returns keeps the
			// whole label inside.
			area.left += halfWidth;
			area.right -= halfWidth;
			area.top += -metrics.ascent + dp(4);
			area.bottom -= metrics.descent + dp(4);
			if (area.width() <= 0 || area.height() <= 0) continue;
			for (int attempt = 0; attempt < 3; attempt++) {
				int side = attempt == 0 ? preferredSide : attempt == 1 ? -preferredSide : 0;
				double centerX = side * normalX * clearance;
				double centerY = side * normalY * clearance + baseline;
				double[] point = ShotLabelPlacement.place(start, end, centerX, centerY, area);
				if (point != null && !overlapsControl(shotLabelBounds(index, point))) return point;
			}
		}
		return null;
	}

	/**
	 * Selected labels start from 18 and are clamped to 16..24. Others start from 17 and are
	 * clamped to 15..22. Both scale with the square root of the zoom ratio.
	 */
	float shotLabelSize(int index) {
		double base = index == selected ? 16 : 15;
		double maximum = index == selected ? 24 : 22;
		return (float) Math.max(base, Math.min(maximum,
				(index == selected ? 18 : 17)
						* Math.sqrt(zoom / Math.max(.001, labelBaseZoom))));
	}

	/**
	 * Measuring and drawing a label both depend on this paint setup, so it must run before
	 * measureText or getFontMetrics.
	 */
	void prepareShotLabel(int index) {
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(dp(shotLabelSize(index)));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.clearShadowLayer();
	}

	/**
	 * Same half width as shotLabelPosition, 8 dp padding beside the text and 4 dp above and below
	 * it.
	 */
	RectF shotLabelBounds(int index, double[] point) {
		prepareShotLabel(index);
		String distance = measurements.meters(
				CourseMath.distance(plan.get(index - 1), plan.get(index)));
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float halfWidth = paint.measureText(distance) / 2f + dp(8);
		return new RectF((float) point[0] - halfWidth, (float) point[1] + metrics.ascent - dp(4),
				(float) point[0] + halfWidth, (float) point[1] + metrics.descent + dp(4));
	}

	/**
	 * Draws a filled rounded box, its outline, then the distance, and returns the box so onDraw
	 * can turn it into a touch target.
	 */
	RectF drawShotLabel(Canvas canvas, int index, double[] point) {
		RectF area = shotLabelBounds(index, point);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(index == selected ? 0xb3214e3c : 0x99214e3c);
		canvas.drawRoundRect(area, dp(9), dp(9), paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dp(.8f));
		paint.setColor(0x80ffe8a6);
		canvas.drawRoundRect(area, dp(9), dp(9), paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffe8a6);
		canvas.drawText(measurements.meters(CourseMath.distance(plan.get(index - 1), plan.get(index))),
				(float) point[0], (float) point[1], paint);
		return area;
	}

	boolean onGreen(double[] point) {
		CourseModel.Feature green = course.green(hole);
		return green != null && GreenInRegulation.covers(point, green.points);
	}

	/**
	 * Drops every point after index and unpins arrays that are no longer in plan.
	 */
	void trimAfter(int index) {
		while (plan.size() > index + 1) plan.remove(plan.size() - 1);
		fixed.retainAll(plan);
	}

	/**
	 * Ignores indices out of range and points off the course. The pin moves from the old array to
	 * the new one. When the final target is dragged, landing on the green cuts the plan there, and
	 * leaving the green re-appends the flag if the target became last.
	 */
	void movePlannedTarget(int index, double[] point, boolean wasFinal) {
		if (index < 1 || index >= plan.size() || !course.contains(point)) return;
		double[] previousPoint = plan.get(index);
		fixed.remove(previousPoint);
		fixed.add(point);
		plan.set(index, point);
		if (wasFinal && course.green(hole) != null) {
			if (onGreen(point)) trimAfter(index);
			else if (plan.size() == index + 1 && flagPosition != null) {
				plan.add(flagPosition.clone());
			}
		}
	}

	boolean isFinalSelected() { return plan.size() > 1 && selected == plan.size() - 1; }

	/**
	 * Also clears any contour target so the readouts describe the segment.
	 */
	void selectSegment(int segment) {
		if (segment < 1 || segment >= plan.size()) return;
		selected = segment;
		target = null;
		measurements.refresh();
		changed.run();
		invalidate();
	}

	void selectContour(CourseModel.Feature feature) {
		target = feature;
		measurements.refresh();
		changed.run();
		invalidate();
	}

	/**
	 * Flags are stored in their own preferences file, so they survive independently of the plan
	 * entries.
	 */
	String flagKey() { return storageKey + ":flag-position:" + hole; }

	/**
	 * Starts from the green centre. It uses the saved flag or, when none is saved and the plan
	 * entry is still marked with ":flag", the last point of that stored plan. A saved point is
	 * only accepted if it lies inside the green.
	 */
	void loadFlag() {
		flagPosition = course.center(hole);
		manualFlag = false;
		try {
			String value = getContext().getSharedPreferences("flags", Context.MODE_PRIVATE)
					.getString(flagKey(), null);
			if (value == null) {
				SharedPreferences oldPreferences =
						getContext().getSharedPreferences("plans", Context.MODE_PRIVATE);
				if (oldPreferences.getBoolean(prefKey() + ":flag", false)) {
					JSONArray oldPlan = new JSONArray(oldPreferences.getString(prefKey(), "[]"));
					if (oldPlan.length() > 1) {
						value = oldPlan.getJSONArray(oldPlan.length() - 1).toString();
					}
				}
			}
			if (value != null) {
				double[] saved = CourseModel.coord(new JSONArray(value));
				CourseModel.Feature green = course.green(hole);
				if (green != null && GreenInRegulation.covers(saved, green.points)) flagPosition = saved;
			}
		} catch (Exception ignored) { }
		double[] center = course.center(hole);
		// Counts as a manual flag when it sits more than 0.05 from the green centre.
		manualFlag = flagPosition != null && center != null
				&& CourseMath.distance(flagPosition, center) > .05;
	}

	boolean storeFlag() { return storeFlag(flagPosition); }

	/**
	 * A null point counts as success without writing anything. commit writes synchronously and
	 * reports whether it succeeded, and an exception reports failure.
	 */
	boolean storeFlag(double[] point) {
		if (point == null) return true;
		try {
			return getContext().getSharedPreferences("flags", Context.MODE_PRIVATE)
					.edit().putString(flagKey(), new JSONArray(point).toString()).commit();
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * True when the plan's last point lies within 0.05 of the flag.
	 */
	boolean aimAtFlag() {
		return flagPosition != null && plan.size() > 1
				&& CourseMath.distance(plan.get(plan.size() - 1), flagPosition) < .05;
	}

	void aimAtFlagAgain() {
		if (flagPosition == null || plan.size() < 2) return;
		plan.set(plan.size() - 1, flagPosition.clone());
		selected = plan.size() - 1;
		target = null;
		save();
		invalidate();
	}

	/**
	 * Changes the flag in memory only. aimed is computed before flagPosition changes, so a plan
	 * that ended at the old flag moves its end to the new one.
	 */
	boolean applyFlag(double[] point) {
		CourseModel.Feature green = course.green(hole);
		if (point == null || green == null || !GreenInRegulation.covers(point, green.points)) {
			return false;
		}
		boolean aimed = aimAtFlag();
		flagPosition = point.clone();
		double[] center = course.center(hole);
		manualFlag = center != null && CourseMath.distance(point, center) > .05;
		if (aimed) plan.set(plan.size() - 1, point.clone());
		measurements.refresh();
		changed.run();
		invalidate();
		return true;
	}

	/**
	 * Stores first, so a failed commit leaves the flag and the plan unchanged.
	 */
	boolean placeFlag(double[] point) {
		CourseModel.Feature green = course.green(hole);
		if (point == null || green == null || !GreenInRegulation.covers(point, green.points)) {
			return false;
		}
		if (!storeFlag(point)) return false;
		applyFlag(point);
		save();
		return true;
	}

	@Override
	boolean showGreenNumber(int number) { return number != hole || flagPosition == null; }
	boolean targetGreen() { return target != null && target.type.equals("green"); }
	boolean targetFlag() { return targetGreen() && target.hole == hole && manualFlag
			&& flagPosition != null; }
	/**
	 * Uses the flag for this hole's green and the green centre for any other green. Returns null
	 * when the target is not a green.
	 */
	double[] targetCenter() {
		if (targetGreen() && target.hole == hole && flagPosition != null) return flagPosition;
		return targetGreen() ? course.center(target.hole) : null;
	}

	/**
	 * The label counts match measureValues case by case: three for a green, one for the exterior,
	 * two for other contours, three for the final shot and three otherwise.
	 */
	String[] measureLabels() {
		if (targetGreen()) return new String[]
		{"M\u00e1s cerca", targetFlag() ? "Bandera" : "Centro", "M\u00e1s lejos"};
		if (target != null && target.exterior()) return new String[] {"Hasta el l\u00edmite"};
		if (target != null) return new String[] {"M\u00e1s cerca", "M\u00e1s lejos"};
		if (isFinalSelected()) return new String[]
		{"Entrada", manualFlag ? "Bandera" : "Centro", "Fondo"};
		return new String[] {"Distancia", "Palo", "Desnivel"};
	}

	String[] measureValues() {
		// Returns three dashes when there is no plan.
		if (plan.size() < 2) return new String[] {"\u2014", "\u2014", "\u2014"};
		if (target != null) {
			ContourMeasure.Bounds bounds = measurements.selectedBounds;
			if (targetGreen()) {
				double[] center = targetCenter();
				return new String[] { bounds == null ? "\u2014" : measurements.meters(bounds.near),
						center == null ? "\u2014" : measurements.meters(
								CourseMath.distance(measurements.origin(), center)),
						bounds == null ? "\u2014" : measurements.meters(bounds.far) };
			}
			if (target.exterior()) return new String[] {
				bounds == null ? "\u2014" : measurements.meters(bounds.near) };
			return new String[] { bounds == null ? "\u2014" : measurements.meters(bounds.near),
					bounds == null ? "\u2014" : measurements.meters(bounds.far) };
		}
		// The middle value runs from the start of the selected segment to the flag, not to the
		// last target.
		if (isFinalSelected()) {
			ContourMeasure.Bounds bounds = measurements.greenBounds;
			return new String[] {
					bounds == null ? "\u2014" : measurements.meters(bounds.near),
					flagPosition == null ? "\u2014" : measurements.meters(CourseMath.distance(
							plan.get(selected - 1), flagPosition)),
					bounds == null ? "\u2014" : measurements.meters(bounds.far)
			};
		}
		double distance = CourseMath.distance(plan.get(selected - 1), plan.get(selected));
		return new String[] { measurements.meters(distance),
				clubCode(RoutePlanner.suggestion(clubs, distance, driverAllowed(selected))),
				slope(selected) };
	}

	String measurementTitle() {
		if (target != null) return target.label() + " \u00b7 desde inicio del golpe " + selected;
		if (!isFinalSelected()) return "GOLPE " + selected + " / " + Math.max(0, plan.size() - 1);
		return "GREEN \u00b7 GOLPE " + selected;
	}

	boolean readoutGreen() {
		return targetGreen() || target == null && isFinalSelected();
	}

	/**
	 * Null until measurements are ready, except for a green target, which uses its centre.
	 */
	double[] readoutDestination() {
		if (targetGreen()) return targetCenter();
		return measurements.ready() ? plan.get(selected) : null;
	}

	String readoutDistanceLabel() {
		// When the final target has been moved off the flag, the readout names the target rather
		// than the flag or the centre.
		if (target == null && isFinalSelected() && !aimAtFlag()) {
			return "Al objetivo";
		}
		if (readoutGreen()) return (target != null ? targetFlag() : manualFlag)
				? "A bandera" : "Al centro";
		return "Distancia";
	}

	String readoutDistance() {
		double[] destination = readoutDestination();
		return measurements.ready() && destination != null
				? measurements.meters(CourseMath.distance(measurements.origin(), destination))
				: "\u2014";
	}

	/**
	 * No club is suggested in book mode without suggestions, and flight mode gives its own club.
	 */
	Club readoutClub() {
		if (book.enabled && !book.suggestions) return null;
		if (flight.enabled()) return flight.readoutClub();
		double[] destination = readoutDestination();
		return measurements.ready() && destination != null
				? RoutePlanner.suggestion(clubs,
						CourseMath.distance(measurements.origin(), destination), driverAllowed(selected))
				: null;
	}

	String readoutSlope() {
		double[] destination = readoutDestination();
		return elevationText(measurements.ready() && destination != null && course.terrain != null
				? course.terrain.difference(measurements.origin(), destination) : null);
	}

	/**
	 * Messages are chosen by priority: missing plan, exterior target, selected target out of
	 * bounds, contour target, out of reach, then the mode of play.
	 */
	String readoutDetail() {
		if (plan.size() < 2) return status();
		if (target != null && target.exterior()) {
			return course.outOfBounds(measurements.origin()) != null
					? "Origen fuera de l\u00edmites \u00b7 distancia al borde"
					: "Per\u00edmetro exterior \u00b7 distancia al borde";
		}
		if (target == null && measurements.ready() && course.outOfBounds(plan.get(selected)) != null) {
			return "Objetivo fuera de l\u00edmites";
		}
		if (target != null) return measurements.selectedBounds != null
				&& measurements.selectedBounds.inside
				? "Origen dentro del \u00e1rea \u00b7 distancias al borde"
				: "Medidas en l\u00ednea recta \u00b7 toca \u00d7 para volver";
		return beyond(selected) ? "Fuera de tu distancia habitual"
				: simulation.enabled
						? simulation.isSimulated() ? "Simulaci\u00f3n \u00b7 apunta con la diana 1"
								: gps.ready() ? "GPS real \u00b7 posici\u00f3n del tel\u00e9fono"
										: "Planificaci\u00f3n \u00b7 esperando ubicaci\u00f3n para jugar"
						: "Planificaci\u00f3n \u00b7 sin registrar golpes";
	}

	/**
	 * In flight mode the segment or green tap opens flight details. Otherwise text goes to detail,
	 * and nothing happens when detail is null or there is no plan.
	 */
	void showMeasurementDetail() {
		if (flight.enabled() && (target == null || targetGreen())) {
			flight.openDetails(selected, false);
			return;
		}
		if (detail == null || plan.size() < 2) return;
		if (target == null) detail.show(segmentDetail(selected));
		else detail.show(target.label() + "\nDesde el inicio del golpe " + selected + "\n"
				+ String.join(" \u00b7 ", measureValues()) + "\n\n"
				+ (target.exterior()
						? "Distancia horizontal al borde m\u00e1s cercano del per\u00edmetro."
								+ " El exterior no tiene un fondo medible."
						: "Distancia horizontal a los puntos m\u00e1s cercano y m\u00e1s lejano"
						+ " del contorno.")
				+ " Las cotas laterales al mover una diana parten de esa diana."
				+ " No corrige por desnivel ni estima dispersi\u00f3n o rodadura.");
	}

	/**
	 * Builds a short code from the club id. For example, "iron7" gives "H7", "wood3" gives "M3"
	 * and "hybrid4" gives "Hy4". Other clubs use the first five characters of their name. A null
	 * club gives a dash.
	 */
	String clubCode(Club club) {
		if (club == null) return "\u2014";
		String id = club.getId();
		if (id.equals("driver")) return "D";
		if (id.startsWith("iron")) return "H" + id.substring(4);
		if (id.startsWith("wood")) return "M" + id.substring(4);
		if (id.startsWith("hybrid")) return "Hy" + id.substring(6);
		return club.getName().length() > 5 ? club.getName().substring(0, 5) : club.getName();
	}

	/**
	 * Draws a shaft, then an oval head for woods or a square one for other kinds, in the paint's
	 * current colour. It leaves the paint in FILL style.
	 */
	private void clubIcon(Canvas canvas, float x, float y, Club club) {
		if (club == null) return;
		paint.setStrokeWidth(dp(1.4f));
		canvas.drawLine(x + dp(6), y - dp(8), x + dp(2), y + dp(3), paint);
		paint.setStyle(Paint.Style.FILL);
		if (club.getKind().equals("wood")) {
			canvas.drawOval(x - dp(2), y + dp(1), x + dp(5), y + dp(5), paint);
		} else {
			canvas.drawRect(x - dp(1), y + dp(2), x + dp(5), y + dp(5), paint);
		}
	}

	/**
	 * Returns the terrain's height difference from the segment's start to its end, or null when
	 * the course has no terrain.
	 */
	Double elevation(int shot) {
		return course.terrain == null ? null
				: course.terrain.difference(plan.get(shot - 1), plan.get(shot));
	}
	String slope(int shot) { return elevationText(elevation(shot)); }
	/**
	 * Rounds the absolute value to whole metres and picks the prefix by sign. For example, 2.4
	 * gives 2 with the rising prefix, and -0.4 rounds to 0 and gets the level prefix.
	 */
	String elevationText(Double meters) {
		if (meters == null) return "\u2195 \u2014";
		long rounded = Math.round(Math.abs(meters));
		String arrow = rounded == 0 ? "\u2192 " : meters > 0 ? "\u2191 " : "\u2193 ";
		return arrow + rounded + " m";
	}
	/**
	 * Book mode without suggestions gets only the distance. Otherwise the text covers the distance
	 * in the user's unit, the height change, the reference club, any reach warning and the
	 * distance mode, and the last segment also explains what it aims at.
	 */
	String segmentDetail(int shot) {
		if (book.enabled && !book.suggestions) {
			return book.label() + "\n" + measurements.meters(
					CourseMath.distance(plan.get(shot - 1), plan.get(shot)))
					+ " a la diana.\nMedidas en l\u00ednea recta. Consulta sin registros.";
		}
		double distance = CourseMath.distance(plan.get(shot - 1), plan.get(shot));
		Club club = RoutePlanner.suggestion(clubs, distance, driverAllowed(shot));
		Double diff = elevation(shot);
		return "Tramo " + shot + "\n"
				+ Math.round(Planner.INSTANCE.shown(distance, unit)) + " " + unit
				+ " de distancia horizontal"
				+ "\n" + (diff == null ? "Sin datos de altura"
						: String.format(Locale.getDefault(), "Desnivel estimado: %+.1f m", diff))
				+ "\n\n" + (club == null ? "A\u00f1ade distancias a tu bolsa para recibir sugerencias."
						: "Referencia: " + club.getName() + " \u00b7 "
								+ Math.round(Planner.INSTANCE.shown(club.getDistance(), unit)) + " " + unit)
				+ (beyond(shot) ? "\nFuera de tu distancia habitual." : "")
				+ "\n\nTus distancias: "
				+ (distanceMode.equals("carry") ? "vuelo" : "total con rodadura")
				+ ". No se a\u00f1ade rodadura. El recorrido gu\u00eda los objetivos iniciales."
				+ " Todav\u00eda no corrige por desnivel ni viento ni comprueba si se supera"
				+ " un obst\u00e1culo. Planificar no registra golpes."
				+ (shot == plan.size() - 1
						? "\n\nObjetivo de juego: " + (!aimAtFlag()
								? "punto elegido, independiente de la bandera."
								: manualFlag ? "bandera aproximada colocada por ti." : "centro del green.")
						: "");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The base map is drawn first. With no plan, only the flag and the overlays are drawn on
		// top.
		super.onDraw(canvas);
		// Touch targets are rebuilt each frame, so taps match what was last drawn.
		badges.clear();
		badgeSegments.clear();
		flight.beginDrawing();
		if (plan.size() < 2) {
			if (flagPosition != null) {
				double[] flag = screen(flagPosition);
				MapSymbols.flag(canvas, (float) flag[0], (float) flag[1], dp(1));
			}
			simulation.draw(canvas);
			book.draw(canvas);
			return;
		}
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.save();
		// The clip keeps plan graphics out of the bottom panel. The overlays drawn after restore
		// are not clipped.
		canvas.clipRect(0, 0, getWidth(), getHeight() - dp(panelBottom()));
		for (int shot = 1; shot < plan.size(); shot++) {
			double[] first = screen(plan.get(shot - 1)), second = screen(plan.get(shot));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(shot == selected ? 1.5f : 1));
			paint.setColor(shot == selected ? Color.WHITE : 0xbaffffff);
			// A new dash effect is set per segment and reset to null after it, so later drawing is
			// not dashed.
			paint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(5)}, 0));
			canvas.drawLine((float) first[0], (float) first[1],
					(float) second[0], (float) second[1], paint);
			paint.setPathEffect(null);
		}
		for (int index = 0; index < plan.size(); index++) {
			double[] point = screen(plan.get(index));
			float markerX = (float) point[0], markerY = (float) point[1];
			// The origin gets a small 6 dp ring. Targets get an 18 dp ring with a cross and their
			// number.
			float radius = dp(index == 0 ? 6 : 18);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(index == selected ? 2 : 1.1f));
			paint.setColor(targetInk(index));
			canvas.drawCircle(markerX, markerY, radius, paint);
			if (index > 0) {
				paint.setStrokeWidth(dp(1.2f));
				canvas.drawLine(markerX - dp(5), markerY, markerX + dp(5), markerY, paint);
				canvas.drawLine(markerX, markerY - dp(5), markerX, markerY + dp(5), paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(dp(labelSize(9)));
				paint.setShadowLayer(dp(1), 0, 0, 0xcc142e24);
				canvas.drawText(Integer.toString(index), markerX + dp(10), markerY - dp(6), paint);
				paint.clearShadowLayer();
			}
		}
		if (flight.enabled()) {
			for (int shot = 1; shot < plan.size(); shot++) flight.draw(canvas, shot);
		}
		if (flagPosition != null) {
			double[] flag = screen(flagPosition);
			MapSymbols.flag(canvas, (float) flag[0], (float) flag[1], dp(1));
		}
		measurements.draw(canvas);

		for (int shot = 1; shot < plan.size(); shot++) {
			// Labels are hidden while a contour is selected. With more than 9 points, only the
			// selected segment and the next one keep labels.
			if (target != null || plan.size() > 9 && shot != selected && shot != selected + 1) {
				continue;
			}
			double[] anchor = shotLabelPosition(shot);
			if (anchor != null) {
				RectF badge = drawShotLabel(canvas, shot, anchor);
				if (badge != null) {
					RectF touchTarget = new RectF(badge);
					touchTarget.inset(-dp(6), -dp(6));
					badges.add(touchTarget);
					badgeSegments.add(shot);
				}
			}
		}
		// A line joins the selected target to the tab, a light disc is drawn, and a three-by-three
		// dot grip is drawn on it.
		double[] tab = handle();
		if (tab != null) {
			double[] start = screen(plan.get(selected));
			paint.setStrokeWidth(dp(1));
			paint.setColor(0xbbffffff);
			canvas.drawLine((float) start[0], (float) start[1], (float) tab[0], (float) tab[1], paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffe5efc9);
			canvas.drawCircle((float) tab[0], (float) tab[1], dp(23), paint);
			paint.setColor(0xff285641);
			for (int y = -1; y <= 1; y++) {
				for (int x = -1; x <= 1; x++) {
					canvas.drawCircle((float) tab[0] + dp(x * 5), (float) tab[1] + dp(y * 5),
							dp(1.3f), paint);
				}
			}
		}
		// A dark wide chevron is drawn and then a white narrow one over it. The selected number
		// sits 17 dp behind the tip, against the arrow's direction.
		double[] offscreen = offscreenTarget();
		if (offscreen != null) {
			canvas.save();
			canvas.translate((float) offscreen[0], (float) offscreen[1]);
			canvas.rotate((float) Math.toDegrees(offscreen[2]));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			for (int pass = 0; pass < 2; pass++) {
				paint.setStrokeWidth(dp(pass == 0 ? 5 : 2));
				paint.setColor(pass == 0 ? 0xcc17382c : Color.WHITE);
				canvas.drawLine(-dp(7), -dp(6), dp(2), 0, paint);
				canvas.drawLine(dp(2), 0, -dp(7), dp(6), paint);
			}
			canvas.restore();
			paint.setStrokeCap(Paint.Cap.BUTT);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(dp(10));
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(Color.WHITE);
			paint.setShadowLayer(dp(2), 0, 0, 0xff17382c);
			canvas.drawText(Integer.toString(selected),
					(float) (offscreen[0] - Math.cos(offscreen[2]) * dp(17)),
					(float) (offscreen[1] - Math.sin(offscreen[2]) * dp(17)) + dp(3), paint);
			paint.clearShadowLayer();
		}
		// Restores left alignment, which later drawing expects.
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.restore();
		simulation.draw(canvas);
		book.draw(canvas);
	}

	/**
	 * Removes the press offset and unprojects to local map coordinates, clamped to the course
	 * bounds. The target moves, then the plan after it is replanned toward dragDestination.
	 * Readouts refresh at most every 60 ms; with 16 ms moves, that is about every fourth event.
	 */
	private void moveTarget() {
		double[] local = unproject(fingerX - offsetX, fingerY - offsetY);
		double[] position = course.geo(
				Math.max(0, Math.min(course.width, local[0])),
				Math.max(0, Math.min(course.height, local[1])));
		movePlannedTarget(drag, position, draggingFinalTarget);
		recalculateAfter(drag, dragDestination);
		long now = SystemClock.uptimeMillis();
		if (now - lastReadout >= 60) {
			lastReadout = now;
			measurements.refresh();
			changed.run();
		}
		invalidate();
	}

	/**
	 * Returns a linear ramp through the 54 dp band at each end, negative near the minimum and
	 * positive near the maximum, capped at 1. Example: 27 dp inside the band near the minimum
	 * gives -0.5.
	 */
	private float edge(float position, float minimum, float maximum) {
		float margin = dp(54);
		return position < minimum + margin
				? -Math.min(1, (minimum + margin - position) / margin)
				: position > maximum - margin
				? Math.min(1, (position - maximum + margin) / margin) : 0;
	}

	/**
	 * Drag state is cleared before replanning. The replan then runs without a forced end, toward
	 * the plan's current last point.
	 */
	private void stopDrag(boolean save) {
		removeCallbacks(autoPan);
		int segment = drag;
		drag = -1;
		dragDestination = null;
		// Lets the parent intercept touches again, undoing the request made when the drag started.
		getParent().requestDisallowInterceptTouchEvent(false);
		if (save) {
			recalculateAfter(segment);
			save();
			invalidate();
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Scrolling the map by wheel or trackpad stops the camera from following.
		if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
			locationCamera.pause();
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean performClick() { return super.performClick(); }

	@Override
	protected void onDetachedFromWindow() {
		// Stops walking, GPS, the camera animation and auto-pan, so nothing keeps posting after
		// the view leaves the window.
		simulation.stopWalking();
		gps.stop();
		locationCamera.cancelAnimation();
		removeCallbacks(autoPan);
		drag = -1;
		dragDestination = null;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) locationCamera.cancelAnimation();
		// The simulation overlay gets the first chance to consume any touch.
		if (simulation.touch(event)) return true;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			double[] target = handle();
			// A press within 30 dp of the drag tab starts a drag of the selected target and blocks
			// parent scrolling.
			if (target != null
					&& Math.hypot(event.getX() - target[0], event.getY() - target[1]) <= dp(30)) {
				drag = selected;
				draggingFinalTarget = selected == plan.size() - 1;
				// The end is cloned at press time, so it stays fixed while the plan is replanned
				// during the drag.
				double[] forced = draggingFinalTarget ? flagPosition
						: plan.get(plan.size() - 1);
				dragDestination = forced == null ? null : forced.clone();
				fingerX = event.getX();
				fingerY = event.getY();
				double[] point = screen(plan.get(drag));
				offsetX = fingerX - (float) point[0];
				offsetY = fingerY - (float) point[1];
				frameTime = SystemClock.uptimeMillis();
				getParent().requestDisallowInterceptTouchEvent(true);
				postOnAnimation(autoPan);
				return true;
			}
		}
		// While dragging, every event is consumed. A second finger or a cancel ends the drag and
		// saves, the same as lifting.
		if (drag >= 1) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE -> {
				fingerX = event.getX();
				fingerY = event.getY();
				moveTarget();
			}
			case MotionEvent.ACTION_UP -> {
				performClick();
				stopDrag(true);
			}
			case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN ->
					stopDrag(true);
			default -> { }
			}
			return true;
		}
		// For a tap without movement, hits are checked in this order: the off-screen arrow, target
		// markers within 26 dp, flight graphics, contours, distance badges, and finally a tap
		// anywhere that clears a selected contour.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
			double[] marker = offscreenTarget();
			if (marker != null
					&& Math.hypot(event.getX() - marker[0], event.getY() - marker[1]) <= dp(28)) {
				centerSelected();
				performClick();
				getParent().requestDisallowInterceptTouchEvent(false);
				return true;
			}
			for (int index = 1; index < plan.size(); index++) {
				double[] point = screen(plan.get(index));
				if (Math.hypot(event.getX() - point[0], event.getY() - point[1]) < dp(26)) {
					selectSegment(index);
					performClick();
					getParent().requestDisallowInterceptTouchEvent(false);
					return true;
				}
			}
			if (flight.hit(event.getX(), event.getY())) {
				performClick();
				return true;
			}
			CourseModel.Feature touchedTarget = measurements.hit(event.getX(), event.getY());
			if (touchedTarget != null) {
				// Tapping the selected contour again deselects it.
				selectContour(touchedTarget == target ? null : touchedTarget);
				performClick();
				getParent().requestDisallowInterceptTouchEvent(false);
				return true;
			}
			for (int index = 0; index < badges.size(); index++) {
				if (badges.get(index).contains(event.getX(), event.getY())) {
					selectSegment(badgeSegments.get(index));
					performClick();
					getParent().requestDisallowInterceptTouchEvent(false);
					return true;
				}
			}
			if (target != null) {
				selectContour(null);
				performClick();
				getParent().requestDisallowInterceptTouchEvent(false);
				return true;
			}
		}
		// A second finger, or a move more than 6 dp from the press, pauses camera following before
		// the base view pans or zooms.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
				|| event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.hypot(event.getX() - downX, event.getY() - downY) > dp(6)) {
			locationCamera.pause();
		}
		return super.onTouchEvent(event);
	}
}
