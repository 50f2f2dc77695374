/*
 * Lists the player version's features, each with a stable dotted id, a display title, a group and
 * the features it directly depends on. Each entry passes its trailing arguments to the
 * constructor, which turns them into the read-only prerequisites set, so the entries form a
 * dependency graph that callers can walk. In the shown list, each prerequisite is declared above
 * the entries that name it and belongs to the same group. The set holds only the listed entries,
 * not their own prerequisites, so code that needs the full chain must follow it entry by entry.
 */
package es.ixvevio.golfplayer

import java.util.Collections

/**
 * Capacidades funcionales completas de la versión jugador. Cada función
 * puede tener prerrequisitos.
 */
enum class PlayerFeature(
    val id: String,
    val title: String,
    val group: FeatureGroup,
    vararg required: PlayerFeature
) {
    /**
     * Each id starts with its group's name in lower case followed by a dot. The part after the dot
     * does not always match the constant name: SHOT_DISTANCE_LABELS uses map.shot_distances and
     * SCORECARD uses scorecard.view. Look entries up by id rather than deriving the id from the
     * name.
     */
    COURSE_SEARCH("courses.search", "Buscar campos por nombre", FeatureGroup.COURSES),
    COURSE_REGION_FILTER("courses.region_filter", "Filtrar campos por comunidad", FeatureGroup.COURSES),
    COURSE_NEARBY("courses.nearby", "Ordenar campos por cercanía", FeatureGroup.COURSES),
    COURSE_UPDATES("courses.updates", "Actualizar catálogo y mapas", FeatureGroup.COURSES),
    COURSE_OFFLINE("courses.offline", "Consultar campos descargados sin conexión", FeatureGroup.COURSES),

    BAG_EDITING("bag.editing", "Configurar bolsa y palos personalizados", FeatureGroup.BAG),
    BAG_CARRY("bag.carry", "Guardar distancias de vuelo", FeatureGroup.BAG),
    BAG_TOTAL("bag.total", "Guardar distancias totales con rodadura", FeatureGroup.BAG),
    /**
     * The only bag entry with two prerequisites; it needs both stored carry distances and stored
     * total distances.
     */
    BAG_ROLLOUT_ESTIMATE("bag.rollout_estimate", "Calcular totales con una trayectoria general", FeatureGroup.BAG, BAG_CARRY, BAG_TOTAL),
    NFC_ASSIGNMENT("bag.nfc_assignment", "Asignar etiquetas NFC a los palos", FeatureGroup.BAG),

    MAP_LAYERS("map.layers", "Capas de green, calle, búnker, agua y fuera de límites", FeatureGroup.MAP),
    MAP_FILL("map.fill", "Relleno de color e intensidad", FeatureGroup.MAP, MAP_LAYERS),
    MAP_RELIEF("map.relief", "Visualizar relieve", FeatureGroup.MAP),
    WIND_DATA("map.wind_data", "Consultar dirección y velocidad del viento", FeatureGroup.MAP),
    /**
     * WIND_DATA lists no prerequisite of its own, so the data can be on while the animation is
     * off, but not the reverse.
     */
    WIND_ANIMATION("map.wind_animation", "Viento animado sobre el mapa", FeatureGroup.MAP, WIND_DATA),
    TARGET_PLANNING("map.target_planning", "Planificar con dianas móviles", FeatureGroup.MAP),
    AUTOMATIC_PLANNING("map.automatic_planning", "Proponer y recalcular los golpes siguientes", FeatureGroup.MAP, TARGET_PLANNING),
    SHOT_DISTANCE_LABELS("map.shot_distances", "Mostrar distancias de los tramos", FeatureGroup.MAP),
    CONTOUR_MEASUREMENTS("map.contour_measurements", "Medir contornos al seleccionarlos", FeatureGroup.MAP),
    NEARBY_MEASUREMENTS(
        "map.nearby_measurements",
        "Mostrar cotas automáticas de obstáculos cercanos",
        FeatureGroup.MAP
    ),
    GREEN_DISTANCES("map.green_distances", "Distancias de entrada, centro o bandera y fondo", FeatureGroup.MAP),
    FLAG_PLACEMENT("map.flag_placement", "Colocar la bandera en el green", FeatureGroup.MAP),
    CLUB_SUGGESTION("map.club_suggestion", "Palo aconsejado", FeatureGroup.MAP),
    /**
     * CLUB_SUGGESTION is the shared prerequisite of this entry and CLUB_COMPARISON, while
     * SELECTED_CLUB_EFFORT below lists none.
     */
    SUGGESTED_CLUB_EFFORT("map.suggested_club_effort", "Porcentaje y arco del palo aconsejado", FeatureGroup.MAP, CLUB_SUGGESTION),
    SELECTED_CLUB_EFFORT("map.selected_club_effort", "Porcentaje y arco del palo elegido", FeatureGroup.MAP),
    CLUB_COMPARISON("map.club_comparison", "Comparar palo aconsejado y elegido", FeatureGroup.MAP, CLUB_SUGGESTION),
    ELEVATION("map.elevation", "Consultar desnivel del golpe", FeatureGroup.MAP),
    /**
     * FLIGHT_ROLL is the direct prerequisite of the six entries from WIND_ADJUSTMENT to
     * PLAYING_BALL. ELEVATION above is not a prerequisite of ELEVATION_ADJUSTMENT.
     */
    FLIGHT_ROLL("map.flight_roll", "Vista experimental de vuelo y rodadura", FeatureGroup.MAP),
    WIND_ADJUSTMENT("map.wind_adjustment", "Corregir vuelo por viento", FeatureGroup.MAP, FLIGHT_ROLL),
    ELEVATION_ADJUSTMENT("map.elevation_adjustment", "Corregir vuelo por desnivel", FeatureGroup.MAP, FLIGHT_ROLL),
    GROUND_CONDITIONS("map.ground_conditions", "Ajustar la velocidad de rodadura del campo", FeatureGroup.MAP, FLIGHT_ROLL),
    ROLL_SLOPE("map.roll_slope", "Ajustar rodadura por pendiente local", FeatureGroup.MAP, FLIGHT_ROLL),
    ROUGH_ROLL("map.rough_roll", "Reducir rodadura al pasar por rough", FeatureGroup.MAP, FLIGHT_ROLL),
    PLAYING_BALL("map.playing_ball", "Perfil aproximado de rodadura de bola", FeatureGroup.MAP, FLIGHT_ROLL),
    HOLE_DETAILS("map.hole_details", "Resumen ampliado del hoyo y distancias de salida", FeatureGroup.MAP),

    /**
     * REAL_GPS and SIMULATED_GPS each head their own branch. Accuracy display and background
     * tracking depend on the first, and placement and walk depend on the second. No entry lists
     * both, and AUTOMATIC_CAMERA lists neither.
     */
    REAL_GPS("location.real_gps", "Usar GPS real", FeatureGroup.LOCATION),
    GPS_ACCURACY_DISPLAY(
        "location.accuracy_display",
        "Mostrar precisión GPS en metros",
        FeatureGroup.LOCATION,
        REAL_GPS
    ),
    BACKGROUND_GPS(
        "location.background_gps",
        "Mantener GPS con pantalla bloqueada",
        FeatureGroup.LOCATION,
        REAL_GPS
    ),
    SIMULATED_GPS("location.simulated_gps", "Jugar en simulación", FeatureGroup.LOCATION),
    SIMULATED_PLACEMENT("location.simulated_placement", "Colocar o arrastrar el golfista simulado", FeatureGroup.LOCATION, SIMULATED_GPS),
    SIMULATED_WALK("location.simulated_walk", "Paseo simulado hasta la diana", FeatureGroup.LOCATION, SIMULATED_GPS),
    AUTOMATIC_CAMERA(
        "location.automatic_camera",
        "Seguimiento y encuadre automático del jugador",
        FeatureGroup.LOCATION
    ),

    SHOT_RECORDING("round.shot_recording", "Registrar golpes con Golpear aquí", FeatureGroup.ROUND),
    LAST_SHOT_DISTANCE("round.last_shot_distance", "Distancia dinámica del último golpe", FeatureGroup.ROUND),
    SHOT_TRACES("round.shot_traces", "Trazas y números de golpes sobre el mapa", FeatureGroup.ROUND),
    PENALTIES("round.penalties", "Añadir y corregir penalidades", FeatureGroup.ROUND),
    SHOT_HISTORY("round.shot_history", "Consultar golpes por hoyo", FeatureGroup.ROUND),
    /**
     * The three editing entries depend only on SHOT_HISTORY, not on SHOT_RECORDING, and SHOT_UNDO
     * lists no prerequisite.
     */
    SHOT_CLUB_EDITING("round.shot_club_editing", "Corregir el palo de un golpe registrado", FeatureGroup.ROUND, SHOT_HISTORY),
    SHOT_POSITION_EDITING("round.shot_position_editing", "Corregir salida o llegada de un golpe", FeatureGroup.ROUND, SHOT_HISTORY),
    SHOT_MAP_EDITING("round.shot_map_editing", "Seleccionar y editar golpes desde su mapa", FeatureGroup.ROUND, SHOT_HISTORY),
    SHOT_UNDO("round.shot_undo", "Deshacer el último registro", FeatureGroup.ROUND),
    SAVED_ROUNDS("round.saved_rounds", "Consultar recorridos guardados", FeatureGroup.ROUND),

    SCORECARD("scorecard.view", "Consultar tarjeta de juego", FeatureGroup.SCORECARD),
    HANDICAP_SCORING(
        "scorecard.handicap",
        "Resultado neto con hándicap y valoración",
        FeatureGroup.SCORECARD,
        SCORECARD
    ),
    /**
     * SCORECARD is named directly although HANDICAP_SCORING already requires it, because
     * prerequisites are not expanded transitively. An entry repeated within one argument list
     * would still appear once, as toSet removes duplicates.
     */
    STABLEFORD("scorecard.stableford", "Puntuación Stableford", FeatureGroup.SCORECARD, SCORECARD, HANDICAP_SCORING),
    SCORE_EDITING("scorecard.editing", "Revisar o corregir el resultado del hoyo", FeatureGroup.SCORECARD, SCORECARD),

    /**
     * ROUND_STATISTICS lists nothing itself and is a direct prerequisite of every entry from
     * TEE_STATISTICS to ROUND_SHOT_MAP.
     */
    ROUND_STATISTICS("statistics.round", "Estadísticas de la partida", FeatureGroup.STATISTICS),
    TEE_STATISTICS(
        "statistics.tee",
        "Distancias de salida por palo, usos, media, mínima y máxima",
        FeatureGroup.STATISTICS,
        ROUND_STATISTICS
    ),
    GIR_STATISTICS("statistics.gir", "Greenes en regulación", FeatureGroup.STATISTICS, ROUND_STATISTICS),
    FAIRWAY_STATISTICS("statistics.fairway", "Calles alcanzadas desde la salida", FeatureGroup.STATISTICS, ROUND_STATISTICS),
    RECOVERY_STATISTICS(
        "statistics.recovery",
        "Hoyos recuperados y recuperación desde búnker",
        FeatureGroup.STATISTICS,
        ROUND_STATISTICS
    ),
    PUTTING_STATISTICS("statistics.putting", "Total y media de putts", FeatureGroup.STATISTICS, ROUND_STATISTICS),
    /**
     * Like STABLEFORD, it names both levels: PUTTING_STATISTICS and the ROUND_STATISTICS that
     * PUTTING_STATISTICS already requires.
     */
    CONTEXTUAL_PUTTING(
        "statistics.contextual_putting",
        "Putts con y sin GIR y gráfica por hoyo",
        FeatureGroup.STATISTICS,
        ROUND_STATISTICS,
        PUTTING_STATISTICS
    ),
    RESULT_STATISTICS(
        "statistics.results",
        "Resultados por par y distribución de penalidades",
        FeatureGroup.STATISTICS,
        ROUND_STATISTICS
    ),
    STATISTICS_EDITING(
        "statistics.editing",
        "Revisar putts, GIR y calles por hoyo",
        FeatureGroup.STATISTICS,
        ROUND_STATISTICS
    ),
    ROUND_SHOT_MAP(
        "statistics.shot_map",
        "Mapa de golpes de la partida y filtro de salidas",
        FeatureGroup.STATISTICS,
        ROUND_STATISTICS
    ),

    /**
     * Accumulated history does not require ROUND_STATISTICS and lists no prerequisite; only
     * HISTORY_FILTERS depends on it.
     */
    HISTORY_STATISTICS(
        "statistics.history",
        "Estadísticas acumuladas de recorridos guardados",
        FeatureGroup.STATISTICS
    ),
    HISTORY_FILTERS(
        "statistics.history_filters",
        "Filtros por campo, fecha, recorrido y fuente",
        FeatureGroup.STATISTICS,
        HISTORY_STATISTICS
    );

    /**
     * Built once per entry from the vararg. An entry with no extra arguments gets an empty set,
     * and the unmodifiable wrapper makes add or remove calls through this reference throw
     * UnsupportedOperationException.
     */
    val prerequisites: Set<PlayerFeature> = Collections.unmodifiableSet(required.toSet())
}
