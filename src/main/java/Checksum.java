/** Game rules computed from the tables in Codes. */
public final class Checksum {

	// ===== rules: exp, damage, items, drops, prices, fusion, quest text =====

	// ===== world: NPC menus, routes, markers, map names, save location =====

}
