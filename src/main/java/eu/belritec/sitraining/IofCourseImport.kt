/*
 * Imports orienteering courses for one stage from an IOF XML CourseData export. The raw bytes are
 * first checked for size, encoding and DOCTYPE/ENTITY declarations, and then parsed with a
 * namespace-aware DOM builder. Control definitions are collected into a per-stage map keyed by Id.
 * Each Course is then resolved against that map into an ordered list of SI punch codes plus
 * optional map or GPS plan points. Unnamed, score, ambiguous or duplicate courses are skipped with
 * a warning, and the import fails only on a hard limit, bad input or when no course survives.
 */
package eu.belritec.sitraining

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.cos
import org.w3c.dom.Element
import org.w3c.dom.Node

object IofCourseImport {
    private const val MAX_BYTES = 4_000_000
    private const val MAX_ROUTES = 250
    private const val MAX_CONTROLS = 400

    fun parse(bytes: ByteArray): IofImportResult {
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) { "XML файлът трябва да е до 4 MB." }
        // A zero byte is taken as a sign of UTF-16 or another wide encoding, because XML text in
        // UTF-8 cannot contain a NUL character.
        require(!bytes.contains(0)) { "Експортирай XML в UTF-8 (не UTF-16)." }
        val xml = bytes.toString(Charsets.UTF_8)
        // This text check runs before parsing, so a DOCTYPE is rejected even when the parser
        // ignores one of the features set below. Each setFeature is wrapped in runCatching because
        // a parser that does not recognise a feature name throws.
        require(!Regex("""<!\s*(?:DOCTYPE|ENTITY)\b""", RegexOption.IGNORE_CASE).containsMatchIn(xml)) {
            "XML със DOCTYPE/ENTITY не се приема от съображения за сигурност."
        }
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            isExpandEntityReferences = false
        }
        val root = factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes)).documentElement
            ?: throw IllegalArgumentException("Невалиден XML.")
        require(root.local() == "CourseData") {
            "Избери IOF XML CourseData с маршрути (не StartList/ResultList)."
        }
        val parts = root.children("RaceCourseData")
        require(parts.isNotEmpty()) { "XML файлът не съдържа RaceCourseData." }
        require(parts.size == 1) {
            "XML съдържа няколко етапа. Експортирай маршрути само за текущия етап."
        }

        val out = ArrayList<IofCourse>()
        val warnings = ArrayList<String>()
        val seenNames = LinkedHashSet<String>()
        parts.forEach { part ->
            val defs = LinkedHashMap<String, ControlDef>(part.children("Control").size.coerceAtLeast(16))
            part.children("Control").forEach { control ->
                val id = control.text("Id")
                val codes = control.children("PunchingUnitId").mapNotNull { it.textContent.trim().toIntOrNull() }
                // Exactly one numeric PunchingUnitId wins. With none, a numeric Id is used, so Id
                // "31" gives 31. Two units, such as 31 and 131, give null, which later fails any
                // normal control that uses this definition.
                val punch = when {
                    codes.size == 1 -> codes[0]
                    codes.isEmpty() -> id.toIntOrNull()
                    else -> null
                }
                val kind = control.getAttribute("type")
                defs[id] = ControlDef(id, punch, kind, control.child("MapPosition")?.coords(), control.child("Position")?.gps())
            }
            part.children("Course").forEach { course ->
                require(out.size < MAX_ROUTES) { "Повече от 250 маршрута — раздели файла." }
                val rawName = course.text("Name").ifBlank { course.text("Id") }
                val name = rawName.ifBlank { "Маршрут без име" }
                val controls = course.children("CourseControl")
                // The extra 2 lets a start and a finish sit on top of the 400 controls.
                if (rawName.isBlank() || controls.isEmpty() || controls.size > MAX_CONTROLS + 2) {
                    warnings.add("$name: липсва име/КТ или има твърде много КТ.")
                    return@forEach
                }
                // A course counts as a score course if any control has a Score child or score
                // attribute, or if the course type contains "score" in any case.
                val scoreSignal = controls.any { it.children("Score").isNotEmpty() || it.hasAttribute("score") } ||
                    course.getAttribute("type").contains("score", true)
                if (scoreSignal) {
                    warnings.add("$name: Scorelauf — не се импортира автоматично като нормален маршрут.")
                    return@forEach
                }
                var error: String? = null
                val validatedPunches = ArrayList<Int>()
                val planControls = ArrayList<Triple<Int?, String, ControlDef>>()
                for (courseControl in controls) {
                    val rawType = courseControl.getAttribute("type").ifBlank { courseControl.text("Type") }
                    val type = rawType.lowercase()
                    val ids = courseControl.children("Control").map { it.textContent.trim() }
                    if (ids.size != 1) {
                        error = "алтернативни/неединозначни КТ"
                        break
                    }
                    val id = ids[0]
                    val def = defs[id] ?: ControlDef(id, id.toIntOrNull(), "", null, null)
                    // An id such as "S1" counts as a start only when it has no punch code. The
                    // same rule applies to "F…" ids for finishes.
                    val isStart = type == "start" || def.kind.equals("Start", true) ||
                        id.startsWith("S", true) && def.punchCode == null
                    val isFinish = type == "finish" || def.kind.equals("Finish", true) ||
                        id.startsWith("F", true) && def.punchCode == null
                    // Crossing points and marked-route points are neither start nor finish, yet
                    // they need no punch code and add nothing to the punch list.
                    val isNormal = !isStart && !isFinish &&
                        type !in setOf("crossingpoint", "markedroute", "endofmarkedroute")
                    if (isNormal && (def.punchCode == null || def.punchCode <= 0)) {
                        error = "КТ $id няма еднозначен числов SI код"
                        break
                    }
                    // Punches keep course order and repeats, so a control visited twice appears
                    // twice.
                    if (isNormal) validatedPunches += def.punchCode!!
                    // Only controls defined in the file can be placed on the map plan
                    if (!defs.containsKey(id)) continue
                    // The plan type comes only from the course's raw type or the definition kind.
                    // The S/F id heuristic above does not apply here, so such points are plotted
                    // as plain "Control".
                    val planType = if (rawType.equals("Start", true) || def.kind.equals("Start", true)) "Start"
                        else if (rawType.equals("Finish", true) || def.kind.equals("Finish", true)) "Finish" else "Control"
                    val planPunch = if (planType == "Control") def.punchCode else null
                    planControls += Triple(planPunch, planType, def)
                }
                // A course made only of start, finish and route points ends with no punches and is
                // skipped.
                if (error != null || validatedPunches.isEmpty()) {
                    warnings.add("$name: ${error ?: "няма задължителни КТ"}.")
                    return@forEach
                }
                // Names are compared trimmed and case-insensitively, after validation, so the
                // first valid course wins. For example, "Elite " and "elite" collide.
                val normalizedName = rawName.trim().lowercase()
                if (!seenNames.add(normalizedName)) {
                    warnings.add("$name: повтарящо се име в XML, пропуснато.")
                    return@forEach
                }
                // Plan points are all-or-nothing. Every CourseControl must be defined in the file,
                // and all of them must have the same kind of position. Map coordinates are
                // preferred over GPS.
                val mapAvailable = planControls.size == controls.size && planControls.all { it.third.map != null }
                val gpsAvailable = planControls.size == controls.size && planControls.all { it.third.gps != null }
                val mapSource = when {
                    mapAvailable -> "map"
                    gpsAvailable -> "gps"
                    else -> "none"
                }
                val mapPoints = if (mapSource == "none") emptyList() else planControls.map { (punch, type, def) ->
                    val position = (if (mapSource == "map") def.map else def.gps)!!
                    IofMapPoint(punch, position.x, position.y, type)
                }
                out += IofCourse(rawName.trim(), validatedPunches, mapPoints, mapSource)
            }
        }
        // The failure message carries at most the first four warnings, to explain why every course
        // was dropped.
        require(out.isNotEmpty()) { "Няма подходящи нормални маршрути. ${warnings.take(4).joinToString(" ")}" }
        return IofImportResult(out, warnings)
    }

    private data class ControlDef(
        val id: String,
        val punchCode: Int?,
        val kind: String,
        val map: Location?,
        val gps: Location?
    )
    private data class Location(val x: Double, val y: Double)

    /**
     * Returns null when either attribute is missing, non-numeric, NaN or infinite.
     */
    private fun Element.coords(): Location? {
        val x = getAttribute("x").toDoubleOrNull() ?: return null
        val y = getAttribute("y").toDoubleOrNull() ?: return null
        if (!x.isFinite() || !y.isFinite()) return null
        return Location(x, y)
    }
    // Projects latitude/longitude onto a flat plane: longitude scaled by cos(latitude), y axis pointing south
    private fun Element.gps(): Location? {
        val lat = getAttribute("lat").toDoubleOrNull() ?: return null
        // "lng" is read first, and "lon" is the fallback when it is blank.
        val lng = getAttribute("lng").ifBlank { getAttribute("lon") }.toDoubleOrNull() ?: return null
        if (!lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        // For example, lat 60 gives scale 0.5, so lng 20 maps to x 10 and y -60.
        val scale = cos(Math.toRadians(lat))
        return Location(lng * scale, -lat)
    }
    /**
     * localName can be null for nodes from a non-namespace-aware DOM, so the prefix is stripped
     * from nodeName instead.
     */
    private fun Element.local(): String = localName ?: nodeName.substringAfterLast(':')
    /**
     * Only direct element children are returned, matched by local name, so nested or prefixed
     * elements with the same name are handled consistently.
     */
    private fun Element.children(name: String): List<Element> = buildList {
        val nodes = childNodes
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            if (node.nodeType == Node.ELEMENT_NODE && ((node.localName ?: node.nodeName.substringAfterLast(':')) == name)) {
                add(node as Element)
            }
        }
    }
    private fun Element.child(name: String): Element? = children(name).firstOrNull()
    /**
     * A missing child yields "", which is why callers rely on ifBlank and toIntOrNull.
     */
    private fun Element.text(name: String): String = child(name)?.textContent?.trim().orEmpty()
}
