/*
 * Handles the plugin's main command and its tab completion for players and administrators.
 * onCommand lowers the first argument and routes it to one private handler per sub-command;
 * unknown or missing sub-commands fall back to help. Most handlers check permissions first, parse
 * and validate their arguments, and only then call into the shared core services, replying through
 * core.lang() in the reader's own language. Item handouts go through giveItem, which defers
 * inventory changes to the scheduler, and global booster changes reach every online player and the
 * console through broadcastEach.
 */
package com.cydanex.crazychest.command;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestListener;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.gui.CrateEditorMenu;
import com.cydanex.crazychest.gui.TypeEditorMenu;
import com.cydanex.crazychest.item.BoosterItem;
import com.cydanex.crazychest.item.ChestBlockItem;
import com.cydanex.crazychest.license.License;
import com.cydanex.crazychest.license.LicenseService;
import com.cydanex.crazychest.license.Limits;
import com.cydanex.crazychest.sell.SellEngine;
import com.cydanex.crazychest.storage.ChestRepository;
import com.cydanex.crazychest.task.Scheduler;
import com.cydanex.crazychest.util.ColorUtil;
import com.cydanex.crazychest.util.CustomItems;
import com.cydanex.crazychest.util.Forms;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** Commande du plugin : sous-commandes joueur et administrateur. */
public final class CrazyChestCommand implements CommandExecutor, TabCompleter {

  /** Sous-commandes que voit un joueur ordinaire. */
  private static final List<String> PLAYER_SUB =
      List.of("stats", "top", "sellall", "lang", "help");
  /** Sous-commandes réservées aux administrateurs. */
  private static final List<String> ADMIN_SUB =
      List.of("give", "givebooster", "booster", "editor", "crates", "status", "types", "license",
          "save", "reload");

  /**
   * Shared entry point to every service the handlers use (language, repositories, economy,
   * license, boosters); the command holds no other state.
   */
  private final CrazyChestCore core;

  public CrazyChestCommand(CrazyChestCore core) {
    this.core = core;
  }

  /**
   * Always returns true, even for unknown sub-commands, so Bukkit never prints its own usage line;
   * help is shown instead.
   */
  @Override
  public boolean onCommand(
      @NotNull CommandSender sender,
      @NotNull Command command,
      @NotNull String label,
      String[] args) {
    if (args.length == 0) {
      help(sender);
      return true;
    }
    // Locale.ROOT keeps the lowering independent of the server locale, so "STATS" and "stats" both
    // match.
    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "help" -> help(sender);
      case "stats" -> stats(sender, args);
      case "top" -> top(sender, args);
      case "sellall" -> sellAll(sender);
      case "lang" -> language(sender, args);
      case "give" -> give(sender, args);
      case "givebooster" -> giveBooster(sender, args);
      case "booster" -> booster(sender, args);
      case "editor" -> editor(sender);
      case "crates" -> crateEditor(sender);
      case "status" -> status(sender);
      case "types" -> types(sender);
      case "license" -> license(sender, args);
      case "save" -> save(sender);
      case "reload" -> reload(sender);
      default -> help(sender);
    }
    return true;
  }

  private void help(CommandSender sender) {
    core.lang().sendList(sender, "help.chest");
    // The admin section of help is only appended for senders holding the admin permission.
    if (sender.hasPermission("shadowcrazychest.admin")) {
      core.lang().sendList(sender, "help.chest-admin");
    }
  }

  /**
   * Only an admin who passes a name can view another player's stats; a non-admin's extra argument
   * is ignored and they see their own. A console sender without a name gets player-only.
   */
  private void stats(CommandSender sender, String[] args) {
    UUID target;
    String name;
    if (args.length >= 2 && sender.hasPermission("shadowcrazychest.admin")) {
      // resolve checks online players first, then the stored name lookup; a null result stops here
      // with player-not-found.
      target = resolve(args[1]);
      name = args[1];
      if (target == null) {
        core.lang().send(sender, "general.player-not-found", "%player%", args[1]);
        return;
      }
    } else if (sender instanceof Player player) {
      target = player.getUniqueId();
      name = player.getName();
    } else {
      core.lang().send(sender, "general.player-only");
      return;
    }
    var totals = core.chestRepository().totalsOf(target);
    // 86,400,000 ms is 24 hours, so the "today" figure covers a rolling day ending now, not a
    // calendar day.
    long since = System.currentTimeMillis() - 86_400_000L;
    core.lang().sendRaw(sender, "stats.header", "%player%", name);
    core.lang().sendRaw(sender, "stats.chests",
        "%placed%", String.valueOf(core.chests().countPlacedBy(target)),
        "%owned%", String.valueOf(totals.chests()));
    // The sender's language tag drives money formatting, so each reader sees amounts in their own
    // format.
    String language = core.lang().tagFor(sender);
    core.lang().sendRaw(sender, "stats.earnings",
        "%earnings%", core.economy().formatIn(language, totals.earnings()),
        "%today%", core.economy().formatIn(language, core.chestRepository()
            .earningsSince(target, since)));
    core.lang().sendRaw(sender, "stats.sold", "%sold%",
        core.lang().integer(sender, totals.sold()));
  }

  /**
   * Lists the top earners; the optional count is clamped to 1..50 and defaults to 10.
   */
  private void top(CommandSender sender, String[] args) {
    int limit = 10;
    if (args.length >= 2) {
      try {
        // Examples: "top 80" gives 50, "top 0" or "top -3" gives 1, and "top abc" throws and keeps
        // 10.
        limit = Math.max(1, Math.min(50, Integer.parseInt(args[1])));
      } catch (NumberFormatException ignored) {
        // limita di default
      }
    }
    List<ChestRepository.OwnerTotal> top = core.chestRepository().topOwners(limit);
    if (top.isEmpty()) {
      core.lang().send(sender, "top.empty");
      return;
    }
    core.lang().sendRaw(sender, "top.header");
    // Rank starts at 1 and is post-incremented, so entries read 1, 2, 3 in the order topOwners
    // returned them.
    int rank = 1;
    for (var entry : top) {
      core.lang().sendRaw(sender, "top.entry",
          "%rank%", String.valueOf(rank++),
          "%player%", core.playerRepository().nameOf(entry.owner()),
          "%earnings%",
          core.economy().formatIn(core.lang().tagFor(sender), entry.earnings()),
          "%sold%", core.lang().integer(sender, entry.sold()),
          "%chests%", String.valueOf(entry.chests()));
    }
  }

  /**
   * Sells the contents of every chest this player has placed and reports one combined total.
   */
  private void sellAll(CommandSender sender) {
    if (!(sender instanceof Player player)) {
      core.lang().send(sender, "general.player-only");
      return;
    }
    SellEngine.SellResult total = SellEngine.SellResult.EMPTY;
    java.util.Set<String> payoutKinds = new java.util.LinkedHashSet<>();
    // Instances whose type no longer resolves are skipped rather than failing the whole sale.
    for (ChestInstance instance : core.chests().placedBy(player.getUniqueId())) {
      ChestType type = core.chests().typeOf(instance);
      if (type == null) {
        continue;
      }
      // Only SELL and HOPPER chests are sold; every other storage mode contributes an empty
      // result.
      SellEngine.SellResult sold = switch (type.getStorageMode()) {
        case SELL, HOPPER -> core.sell().sellContainers(instance);
        default -> SellEngine.SellResult.EMPTY;
      };
      // A payout kind is recorded only for chests that actually sold something, so empty chests
      // cannot force the mixed-currency display.
      if (!sold.isEmpty()) {
        // A null payout counts as "money"; the LinkedHashSet drops duplicates, so ten chests
        // paying the same kind still yield one entry.
        payoutKinds.add(type.getSell().payout() == null
            ? "money" : type.getSell().payout().toLowerCase(Locale.ROOT));
      }
      total = total.plus(sold);
    }
    // The combined result decides the reply: nothing sold gives sell.nothing and no total line.
    if (total.isEmpty()) {
      core.lang().send(sender, "sell.nothing");
      return;
    }
    core.lang().send(sender, "sell.all",
        "%amount%", core.lang().integer(sender, total.amount()),
        "%money%", moneyText(sender, total.earned(), payoutKinds));
    // The branding line is added only when the current license limits ask for it.
    if (core.limits().branding()) {
      core.lang().sendRaw(sender, "license.branding");
    }
  }

  /** Formate un gain : si les chests ne rapportent qu'une seule devise, on l'écrit dans la sienne. */
  private String moneyText(CommandSender reader, double earned, java.util.Set<String> kinds) {
    // With exactly one payout kind the amount is written in that currency; with none it uses the
    // economy format; with several it becomes a plain localized number. Example: one chest paying
    // "money" and one paying "tokens" gives two kinds, so 1500 is shown without any currency.
    String tag = core.lang().tagFor(reader);
    if (kinds.size() == 1) {
      return core.currencies().formatIn(tag, kinds.iterator().next(), earned);
    }
    return kinds.isEmpty()
        ? core.economy().formatIn(tag, earned) : core.lang().number(reader, earned);
  }

  /**
   * Without a tag it lists every loaded language with its completion percent; "auto" or "reset"
   * clears the stored choice; any other tag must be known before it is saved.
   */
  private void language(CommandSender sender, String[] args) {
    if (!(sender instanceof Player player)) {
      core.lang().send(sender, "general.player-only");
      return;
    }
    if (args.length < 2) {
      core.lang().sendRaw(sender, "lang.header",
          "%current%", core.lang().file(sender).displayName());
      core.lang().files().forEach((tag, file) ->
          core.lang().sendRaw(sender, "lang.entry",
              "%tag%", tag,
              "%name%", file.displayName(),
              "%percent%", String.valueOf(file.completionPercent())));
      return;
    }
    String tag = args[1].toLowerCase(Locale.ROOT);
    if (tag.equals("auto") || tag.equals("reset")) {
      // Storing null removes the player's chosen locale rather than setting a specific one.
      core.playerRepository().setLocale(player.getUniqueId(), null);
      core.lang().send(player, "lang.reset");
      return;
    }
    if (!core.lang().isKnownTag(tag)) {
      core.lang().send(sender, "lang.unknown", "%tag%", tag);
      return;
    }
    core.playerRepository().setLocale(player.getUniqueId(), tag);
    core.lang().send(player, "lang.changed",
        "%name%", core.lang().fileByTag(tag).displayName());
  }

  /**
   * Returns true when it has already told the sender they lack permission, so callers simply
   * return.
   */
  private boolean denyNonAdmin(CommandSender sender) {
    if (sender.hasPermission("shadowcrazychest.admin")) {
      return false;
    }
    core.lang().send(sender, "general.no-permission");
    return true;
  }

  /**
   * Expects give <player> <type> [amount]; the target must be online because the items go into
   * their live inventory.
   */
  private void give(CommandSender sender, String[] args) {
    if (denyNonAdmin(sender)) {
      return;
    }
    if (args.length < 3) {
      core.lang().send(sender, "general.usage",
          "%usage%", core.lang().get(sender, "usage.scc-give"));
      return;
    }
    Player target = Bukkit.getPlayerExact(args[1]);
    if (target == null) {
      core.lang().send(sender, "general.player-not-found", "%player%", args[1]);
      return;
    }
    java.util.Optional<ChestType> typeOpt = core.chestTypes().getType(args[2]);
    if (typeOpt.isEmpty()) {
      core.lang().send(sender, "chest.type-not-found", "%type%", args[2]);
      return;
    }
    // A missing or non-numeric amount falls back to 1 and a negative one becomes 0, which the
    // range check below rejects. Example: "give Alex basic -5" yields 0 and invalid-number.
    int amount = parseInt(args, 3, 1);
    // One command hands out at most 64 chest items.
    if (amount <= 0 || amount > 64) {
      core.lang().send(sender, "general.invalid-number",
          "%value%", args.length > 3 ? args[3] : "0");
      return;
    }
    ChestType type = typeOpt.get();
    int given = 0;
    // Each item gets its own chest instance; when create returns null that item is skipped, so
    // given can end below amount and the reply reports given, not amount.
    for (int i = 0; i < amount; i++) {
      ChestInstance instance = core.chests().create(target.getUniqueId(), type.getId());
      if (instance == null) {
        continue;
      }
      // The final 0 passed to ChestBlockItem.create is kept as written; the item carries the new
      // instance id.
      giveItem(target, ChestBlockItem.create(
          core.lang(), target, type, instance.getInstanceId(), 0));
      given++;
    }
    core.lang().send(sender, "admin.gave-chest",
        "%amount%", String.valueOf(given),
        "%type%", type.getDisplayName(),
        "%player%", target.getName());
    // The recipient message is skipped while crates report a quiet delivery for this player.
    if (!core.crates().deliveringQuietly(target.getUniqueId())) {
      core.lang().send(target, "chest.received", "%type%", type.getDisplayName());
    }
  }

  /**
   * Checks run in order: admin permission, boosters enabled in config, license includes boosters,
   * then arguments; the first failure ends the command.
   */
  private void giveBooster(CommandSender sender, String[] args) {
    if (denyNonAdmin(sender)) {
      return;
    }
    if (!core.config().isBoostersEnabled()) {
      core.lang().send(sender, "booster.disabled");
      return;
    }
    if (denyFreeBoosters(sender)) {
      return;
    }
    // givebooster <joueur> <multi> <temps> [quantité]
    if (args.length < 4) {
      core.lang().send(sender, "general.usage",
          "%usage%", core.lang().get(sender, "usage.scc-givebooster"));
      return;
    }
    Player target = Bukkit.getPlayerExact(args[1]);
    if (target == null) {
      core.lang().send(sender, "general.player-not-found", "%player%", args[1]);
      return;
    }
    // NaN is the only failure signal from parseMultiplier, so it must be checked with isNaN, since
    // NaN never equals itself.
    double multiplier = parseMultiplier(args[2]);
    if (Double.isNaN(multiplier)) {
      core.lang().send(sender, "general.invalid-number", "%value%", args[2]);
      return;
    }
    long seconds = boosterSeconds(args[3]);
    // Rejects both the -1 error value and zero or negative durations such as "-5".
    if (seconds <= 0) {
      core.lang().send(sender, "general.invalid-duration", "%value%", args[3]);
      return;
    }
    // The amount has no upper bound here, unlike give, and a non-numeric value falls back to 1.
    int amount = parseInt(args, 4, 1);
    giveItem(target, BoosterItem.create(
        core.lang(), target, multiplier, (int) seconds, amount));
    core.lang().send(sender, "admin.gave-booster",
        "%amount%", String.valueOf(amount),
        "%multiplier%", core.lang().number(sender, multiplier),
        "%time%", core.lang().duration(sender, seconds),
        "%player%", target.getName());
  }

  /**
   * Multiplicateur saisi (virgule ou point décimal), ou {@code NaN} s'il est illisible ou
   * refusé par {@link ChestListener#validBoosterMultiplier}.
   */
  private static double parseMultiplier(String raw) {
    // Commas become dots so "1,5" and "1.5" both read as 1.5.
    try {
      double value = Double.parseDouble(raw.replace(',', '.'));
      return ChestListener.validBoosterMultiplier(value) ? value : Double.NaN;
    } catch (NumberFormatException invalid) {
      return Double.NaN;
    }
  }

  /**
   * Refuse {@code givebooster} et {@code booster} quand la licence n'inclut pas les boosters.
   *
   * @return {@code true} si l'accès a été refusé.
   */
  private boolean denyFreeBoosters(CommandSender sender) {
    // Returns false as soon as the license limits include boosters; otherwise it sends the
    // premium-only message with the localized feature name.
    if (core.limits().boosters()) {
      return false;
    }
    core.lang().send(sender, "license.premium-only",
        "%feature%", core.lang().get(sender, "license.feature.boosters"));
    return true;
  }

  /**
   * {@code booster <multi> <temps>} pose le booster global du serveur ;
   * {@code booster clear} l'annule.
   */
  private void booster(CommandSender sender, String[] args) {
    // "clear" is checked before the argument-count test, so "booster clear" works with only two
    // arguments.
    if (denyNonAdmin(sender)) {
      return;
    }
    if (!core.config().isBoostersEnabled()) {
      core.lang().send(sender, "booster.disabled");
      return;
    }
    if (denyFreeBoosters(sender)) {
      return;
    }
    if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
      core.boosters().clearGlobalBooster();
      broadcast("booster.global-cleared");
      return;
    }
    if (args.length < 3) {
      core.lang().send(sender, "general.usage",
          "%usage%", core.lang().get(sender, "usage.scc-booster"));
      return;
    }
    double multiplier = parseMultiplier(args[1]);
    if (Double.isNaN(multiplier)) {
      core.lang().send(sender, "general.invalid-number", "%value%", args[1]);
      return;
    }
    long seconds = boosterSeconds(args[2]);
    if (seconds <= 0) {
      core.lang().send(sender, "general.invalid-duration", "%value%", args[2]);
      return;
    }
    // The duration is passed in milliseconds: 30 minutes is 1800 seconds, so 1,800,000 ms.
    core.boosters().setGlobalBooster(multiplier, seconds * 1000L);
    // Placeholders are built per reader so each player sees the multiplier and duration in their
    // own language. %minutes% uses integer division: 5400 seconds gives 90, 90 seconds gives 1.
    broadcastEach("booster.global-set", reader -> new Object[]{
        "%multiplier%", core.lang().number(reader, multiplier),
        "%time%", core.lang().duration(reader, seconds),
        "%minutes%", String.valueOf(seconds / 60)});
  }

  /**
   * Durée d'un booster en secondes : un nombre nu compte en MINUTES, sinon la durée est lue
   * avec ses unités. Renvoie {@code -1} si elle est invalide ou trop grande.
   */
  private static long boosterSeconds(String raw) {
    // Blank input is refused up front, which also guarantees the trimmed value below has at least
    // one character for charAt.
    if (raw == null || raw.isBlank()) {
      return -1;
    }
    String value = raw.trim();
    long seconds;
    // A value ending in a digit is a bare number of minutes: "90" gives 5400 seconds. Anything
    // else, such as "2h", goes to Numbers.parseSeconds with -1 as its fallback.
    if (Character.isDigit(value.charAt(value.length() - 1))) {
      try {
        // multiplyExact throws on overflow instead of wrapping, and that becomes -1 just like
        // unparsable text.
        seconds = Math.multiplyExact(Long.parseLong(value), 60L);
      } catch (ArithmeticException | NumberFormatException notADuration) {
        return -1;
      }
    } else {
      seconds = Numbers.parseSeconds(value, -1);
    }
    // Au-delà d'Integer.MAX_VALUE secondes, la durée est refusée.
    return seconds > Integer.MAX_VALUE ? -1 : seconds;
  }

  /** Diffuse à tous les joueurs présents, console comprise, avec langue propre à chacun. */
  private void broadcast(String key, Object... placeholders) {
    // Wraps a fixed placeholder array in a function that ignores the reader, so every recipient
    // gets the same values.
    broadcastEach(key, reader -> placeholders);
  }

  private void broadcastEach(String key,
      java.util.function.Function<CommandSender, Object[]> placeholders) {
    // Each online player gets the message resolved through core.lang() for that player, then the
    // console receives it last.
    for (Player online : Bukkit.getOnlinePlayers()) {
      core.lang().send(online, key, placeholders.apply(online));
    }
    // La console reçoit aussi le message.
    CommandSender console = Bukkit.getConsoleSender();
    core.lang().send(console, key, placeholders.apply(console));
  }

  /**
   * Opens the type editor at page 0; it needs a player because it is an inventory menu.
   */
  private void editor(CommandSender sender) {
    if (denyNonAdmin(sender)) {
      return;
    }
    if (sender instanceof Player player) {
      TypeEditorMenu.open(core, player, 0);
    } else {
      core.lang().send(sender, "general.player-only");
    }
  }

  /**
   * Same checks as editor, but opens the crate editor at page 0.
   */
  private void crateEditor(CommandSender sender) {
    if (denyNonAdmin(sender)) {
      return;
    }
    if (sender instanceof Player player) {
      CrateEditorMenu.open(core, player, 0);
    } else {
      core.lang().send(sender, "general.player-only");
    }
  }

  /**
   * {@code license [info|activate|claim|refresh]} : informations et gestion de la licence.
   */
  private void license(CommandSender sender, String[] args) {
    // Either the dedicated license permission or the general admin permission is enough; all other
    // sub-commands accept only the general one.
    if (!sender.hasPermission("shadowcrazychest.admin.license")
        && !sender.hasPermission("shadowcrazychest.admin")) {
      core.lang().send(sender, "general.no-permission");
      return;
    }
    LicenseService service = core.license();
    // No second argument, or an unrecognised one, falls through to the info display.
    String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "info";
    switch (action) {
      case "claim" -> {
        // The code may contain spaces, so everything after "claim" is joined back together.
        String code = join(args, 2);
        if (code.isBlank()) {
          core.lang().send(sender, "license.claim-usage");
          core.lang().send(sender, "license.claim-what");
          return;
        }
        service.claim(sender, code);
      }
      case "activate" -> {
        String key = join(args, 2);
        // An empty key shows a text dialog only when the sender is a player and Forms reports
        // dialogs as available; otherwise the usage lines are sent.
        if (key.isBlank()) {
          // Sans clé, un joueur la saisit dans un dialogue quand c'est possible.
          if (sender instanceof Player player && Forms.available()) {
            // The dialog's submit callback calls activate with whatever was typed; cancelling only
            // reports editor.cancelled.
            Forms.text(player,
                core.lang().get(player, "license.dialog-title"),
                core.lang().get(player, "license.dialog-field"),
                "",
                512,
                value -> service.activate(player, value),
                () -> core.lang().send(player, "editor.cancelled"));
            return;
          }
          core.lang().send(sender, "license.activate-usage");
          core.lang().send(sender, "license.activate-what");
          return;
        }
        service.activate(sender, key);
      }
      case "refresh" -> {
        // The tier shown afterwards is read after reload, so it reflects the refreshed state.
        service.reload();
        core.lang().send(sender, "license.refreshed", "%tier%", service.tierName(sender));
      }
      default -> licenseInfo(sender, service);
    }
  }

  /** Affiche le palier, l'état de la licence, ses limites et ses fonctions. */
  private void licenseInfo(CommandSender sender, LicenseService service) {
    // Limits are read once at the start and reused for every line below.
    Limits limits = service.limits();
    core.lang().send(sender, "license.info-header");
    core.lang().sendRaw(sender, "license.info-tier",
        "%tier%", service.tierName(sender), "%state%", service.stateName(sender));
    core.lang().sendRaw(sender, "license.info-reason",
        "%reason%", core.lang().get(sender, service.reasonKey()));

    License held = service.license();
    // Licence details, the masked key and remaining days appear only when a license is held; days
    // are skipped for perpetual ones.
    if (held != null) {
      core.lang().sendRaw(sender, "license.info-licence",
          "%licence%", service.describe(sender, held));
      core.lang().sendRaw(sender, "license.info-key", "%key%", service.maskedKey());
      if (!held.isPerpetual()) {
        core.lang().sendRaw(sender, "license.info-days", "%days%", String.valueOf(held.daysLeft()));
      }
    }
    // Remaining grace days are shown only in the GRACE state, whether or not a license object is
    // held.
    if (service.state() == LicenseService.State.GRACE) {
      core.lang().sendRaw(sender, "license.info-grace",
          "%days%", String.valueOf(service.graceDaysLeft()));
    }
    core.lang().sendRaw(sender, "license.info-server", "%fingerprint%", service.fingerprint());

    // Limites de la licence.
    sender.sendMessage(Component.empty());
    core.lang().sendRaw(sender, "license.info-chests",
        "%chests%", limit(sender, limits.maxChestsPerPlayer()),
        "%players%", limit(sender, limits.maxOnlinePlayers()));
    // A negative type or crate limit reads as "all of them"; otherwise it shows limit over loaded
    // count, e.g. a limit of 3 with 5 loaded types shows "3/5".
    core.lang().sendRaw(sender, "license.info-content",
        "%types%", limits.maxChestTypes() < 0
            ? core.lang().get(sender, "license.all-of-them")
            : limits.maxChestTypes() + "/" + core.chestTypes().getTypeIds().size(),
        "%crates%", limits.maxCrates() < 0
            ? core.lang().get(sender, "license.all-of-them")
            : limits.maxCrates() + "/" + core.crates().getCrateIds().size());

    // Fonctions incluses ou non.
    core.lang().sendRaw(sender, "license.info-features-1",
        "%mysql%", mark(sender, limits.mysql()),
        "%customitems%", mark(sender, limits.customItems()),
        "%holograms%", mark(sender, limits.externalHolograms()),
        "%editor%", mark(sender, limits.ingameEditor()));
    core.lang().sendRaw(sender, "license.info-features-2",
        "%boosters%", mark(sender, limits.boosters()),
        "%autosell%", mark(sender, limits.autoSell()),
        "%offline%", mark(sender, limits.offlineEarnings()),
        "%enderchest%", mark(sender, limits.enderChests()));
    core.lang().sendRaw(sender, "license.info-features-3",
        "%animations%", mark(sender, limits.crateAnimations()));

    // Non-premium tiers get an extra note and an upgrade hint after the feature list.
    if (!service.isPremium()) {
      core.lang().sendRaw(sender, "license.info-nothing-lost");
      core.lang().send(sender, "license.upgrade-hint");
    }
  }

  private String mark(CommandSender sender, boolean on) {
    return core.lang().get(sender, on ? "license.mark-on" : "license.mark-off");
  }

  private String limit(CommandSender sender, int value) {
    // Negative values are printed as the localized "unlimited" text, zero and above as the number
    // itself.
    return value < 0
        ? core.lang().get(sender, "license.unlimited")
        : String.valueOf(value);
  }

  /** Rejoint les arguments restants, séparés par des espaces. */
  private static String join(String[] args, int from) {
    // Returns an empty string when no arguments follow, which the callers treat as blank. Example:
    // args "license claim ab cd" from 2 gives "ab cd".
    if (args.length <= from) {
      return "";
    }
    return String.join(" ", Arrays.copyOfRange(args, from, args.length)).trim();
  }

  /** Fiche de contrôle des types chargés. */
  private void types(CommandSender sender) {
    // Prints, for each known type id, its storage mode, perks, filter columns per level, filter
    // cap and max level.
    if (!sender.hasPermission("shadowcrazychest.admin")) {
      core.lang().send(sender, "general.no-permission");
      return;
    }
    for (String id : core.chestTypes().getTypeIds()) {
      ChestType type = core.chestTypes().getType(id).orElse(null);
      // An id listed by getTypeIds whose type cannot be fetched is reported as not loaded instead
      // of being skipped.
      if (type == null) {
        core.lang().sendRaw(sender, "types.not-loaded", "%id%", id);
        continue;
      }
      String on = core.lang().get(sender, "types.perk-on");
      String off = core.lang().get(sender, "types.perk-off");
      StringBuilder perks = new StringBuilder();
      for (ChestType.PerkDef perk : type.getPerks()) {
        if (perks.length() > 0) {
          perks.append(", ");
        }
        // The cost is cast to long, so the fraction is dropped: 2.75 prints as 2.
        perks.append(perk.id()).append('(')
            .append(perk.enabled() ? on : off).append(')')
            .append(' ').append((long) perk.cost())
            .append(' ').append(perk.currency());
      }
      StringBuilder colonne = new StringBuilder();
      // The loop includes maxLevel, so a type with maxLevel 2 prints three values, e.g. "1 -> 2 ->
      // 3".
      for (int livello = 0; livello <= type.getMaxLevel(); livello++) {
        if (colonne.length() > 0) {
          colonne.append(" -> ");
        }
        colonne.append(type.getMaxFiltersAtLevel(livello));
      }
      core.lang().sendRaw(sender, "types.entry",
          "%id%", id, "%mode%", String.valueOf(type.getStorageMode()));
      core.lang().sendRaw(sender, "types.perks", "%perks%",
          perks.length() == 0 ? core.lang().get(sender, "types.no-perks") : perks.toString());
      core.lang().sendRaw(sender, "types.columns",
          "%columns%", colonne.toString(), "%cap%", String.valueOf(type.getFilterCap()));
      core.lang().sendRaw(sender, "types.levels",
          "%levels%", String.valueOf(type.getMaxLevel()));
    }
  }

  /**
   * Summarises version, tier, storage, economy, chest counts, languages, holograms, custom items,
   * editor mode and suite plugins.
   */
  private void status(CommandSender sender) {
    if (denyNonAdmin(sender)) {
      return;
    }
    core.lang().sendRaw(sender, "status.header",
        "%version%", core.plugin().getPluginMeta().getVersion());
    core.lang().sendRaw(sender, "status.tier", "%tier%", core.license().tierName(sender));
    core.lang().sendRaw(sender, "status.storage",
        "%storage%", core.database().usingLocalFile()
            ? core.lang().get(sender, "status.storage-local") : core.database().description(),
        "%mode%", core.database().usingLocalFile() ? "H2" : "MySQL");
    core.lang().sendRaw(sender, "status.economy",
        "%provider%", core.economy().providerName(),
        "%prices%", core.economy().hasShopPrices() ? "ShadowEconomy" : "prices.yml");
    // placed counts instances currently tracked as placed, total counts every stored instance in
    // the repository.
    core.lang().sendRaw(sender, "status.chests",
        "%placed%", String.valueOf(core.chests().placedInstanceIds().size()),
        "%total%", String.valueOf(core.chestRepository().countInstances()),
        "%types%", String.valueOf(core.chestTypes().getTypeIds().size()),
        "%crates%", String.valueOf(core.crates().getCrateIds().size()));
    core.lang().sendRaw(sender, "status.language",
        "%default%", core.lang().defaultTag(),
        "%loaded%", String.join(", ", core.lang().files().keySet()));
    String hologramKey = core.holograms().providerTextKey();
    // When the hologram provider gives a text key it is localized; with a null key the raw
    // provider name is shown.
    core.lang().sendRaw(sender, "status.holograms",
        "%provider%", hologramKey == null
            ? core.holograms().providerName() : core.lang().get(sender, hologramKey),
        "%installed%", core.holograms().installed());
    core.lang().sendRaw(sender, "status.custom-items",
        "%providers%", CustomItems.providers().isEmpty()
            ? "-" : String.join(", ", CustomItems.providers()),
        "%tokens%", core.currencies().tokenProviders().isEmpty()
            ? "-" : String.join(", ", core.currencies().tokenProviders()));
    // Mode de l'éditeur : dialogues si disponibles, sinon tchat.
    core.lang().sendRaw(sender, "status.editor",
        "%mode%", core.lang().get(sender,
            Forms.available() ? "status.editor-dialog" : "status.editor-chat"));
    // One line per entry of the suite map, marking each plugin installed or missing.
    for (java.util.Map.Entry<String, Boolean> entry : core.suite().installed().entrySet()) {
      core.lang().sendRaw(sender, "status.suite-entry",
          "%plugin%", entry.getKey(),
          "%state%", core.lang().get(sender, entry.getValue()
              ? "status.installed" : "status.missing"));
    }
  }

  /**
   * Writes chest data right away and also saves ender chests; the count reported is the value
   * flushAllNow returned.
   */
  private void save(CommandSender sender) {
    if (denyNonAdmin(sender)) {
      return;
    }
    int saved = core.chests().flushAllNow();
    core.enderChests().saveAll();
    core.lang().send(sender, "admin.saved", "%count%", String.valueOf(saved));
  }

  /**
   * Reloads run in this sequence: config, languages, chest types, crates, suite detection, then
   * runtime; the confirmation is sent last in the freshly reloaded language.
   */
  private void reload(CommandSender sender) {
    if (denyNonAdmin(sender)) {
      return;
    }
    core.config().reload();
    core.lang().reload();
    core.chestTypes().reload();
    core.crates().reload();
    core.suite().refresh();
    core.plugin().reloadRuntime();
    core.lang().send(sender, "general.reloaded");
  }

  /**
   * An exact online name wins; otherwise the name goes to the player repository, whose result may
   * be null.
   */
  private UUID resolve(String name) {
    Player online = Bukkit.getPlayerExact(name);
    if (online != null) {
      return online.getUniqueId();
    }
    return core.playerRepository().uuidOf(name);
  }

  /**
   * Never returns below 0: a missing or unparsable argument gives the fallback clamped at 0, and a
   * negative one gives 0.
   */
  private int parseInt(String[] args, int index, int fallback) {
    if (args.length <= index) {
      return Math.max(0, fallback);
    }
    try {
      return Math.max(0, Integer.parseInt(args[index]));
    } catch (NumberFormatException ignored) {
      return Math.max(0, fallback);
    }
  }

  private void giveItem(Player target, ItemStack item) {
    // The inventory change runs through Scheduler for this player rather than directly in the
    // command call.
    Scheduler.get().runFor(target, () -> {
      // addItem returns whatever did not fit; each leftover stack is dropped at the player's feet,
      // so a full inventory drops the whole item.
      for (ItemStack extra : target.getInventory().addItem(item).values()) {
        target.getWorld().dropItemNaturally(target.getLocation(), extra);
      }
    });
  }

  @Override
  public List<String> onTabComplete(
      @NotNull CommandSender sender,
      @NotNull Command command,
      @NotNull String label,
      String[] args) {
    // Candidates depend on how many arguments are typed; the last one is the text being completed.
    List<String> options = new ArrayList<>();
    if (args.length == 1) {
      options.addAll(PLAYER_SUB);
      // Admin sub-commands are offered only to senders holding the admin permission, while their
      // arguments are proposed by sub-command name alone.
      if (sender.hasPermission("shadowcrazychest.admin")) {
        options.addAll(ADMIN_SUB);
      }
    } else if (args.length == 2) {
      switch (args[0].toLowerCase(Locale.ROOT)) {
        case "give", "givebooster", "stats" ->
            Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
        case "lang" -> {
          options.addAll(core.lang().files().keySet());
          options.add("auto");
        }
        case "booster" -> options.addAll(List.of("2", "3", "clear"));
        case "license" -> options.addAll(List.of("info", "claim", "activate", "refresh"));
        default -> { }
      }
    } else if (args.length == 3) {
      switch (args[0].toLowerCase(Locale.ROOT)) {
        case "give" -> options.addAll(core.chestTypes().getTypeIds());
        case "givebooster" -> options.addAll(
            List.of("2", "3", "5", hint(sender, "multiplier")));
        case "booster" -> options.addAll(List.of("30m", "2h", "1d", hint(sender, "duration")));
        case "license" -> {
          // Only claim and activate get a third-argument hint; info and refresh take nothing more.
          if (args[1].equalsIgnoreCase("claim")) {
            options.add(hint(sender, "purchase-code"));
          } else if (args[1].equalsIgnoreCase("activate")) {
            options.add(hint(sender, "licence-key"));
          }
        }
        default -> { }
      }
    } else if (args.length == 4) {
      switch (args[0].toLowerCase(Locale.ROOT)) {
        case "give" -> options.addAll(List.of("1", "8", "16", hint(sender, "amount")));
        case "givebooster" -> options.addAll(List.of("30m", "2h", "1d", hint(sender, "duration")));
        default -> { }
      }
    } else if (args.length == 5 && args[0].equalsIgnoreCase("givebooster")) {
      options.addAll(List.of("1", "8", hint(sender, "amount")));
    }
    // Ne garde que les propositions qui commencent par la saisie en cours.
    String current = args[args.length - 1].toLowerCase(Locale.ROOT);
    // The prefix match ignores case, and hints are filtered like any option, so a hint shows while
    // the current word is empty or matches its start.
    return options.stream()
        .filter(o -> o.toLowerCase(Locale.ROOT).startsWith(current))
        .toList();
  }

  /** Indication d'usage localisée, sans couleurs, proposée comme complétion. */
  private String hint(CommandSender sender, String name) {
    // Colour codes are stripped so the hint shows as plain text in the completion list.
    return ColorUtil.strip(core.lang().get(sender, "usage.hint-" + name));
  }
}
