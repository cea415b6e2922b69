package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.List;

import mjson.Json;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;

/**
 * Adds the relation sub-form to the edit-view helper chain. The uij builders and iruoRootId come
 * from its supertypes.
 */
abstract class EditViewHelper_InterfaceSub extends EditViewHelper_LangsInfo {

    /**
     * Builds the edit sub-form for relation r of cParent. It contains a specifier select, the
     * LINK_ONLY, NEW_ONLY and CLONE_ONLY checkboxes, optional modification warnings and a comment
     * area. The field names relation_specifier and relation_comment and the restrictor names are
     * the keys the submitted form carries.
     */
    private Json getRelationEditSubForm(IConceptInt cParent, IRelationInt r, long rId,
                                        boolean isAttributesTab, boolean isRefRst, boolean isNewRst, boolean isCrnRst,
                                        String endSpStr, String rComment, EditViewHelper_Stem.Container<Boolean> hasFrameWarnings) throws PlatformException {
        // This one flag locks NEW_ONLY and CLONE_ONLY below and suppresses the restrictor
        // modification warning.
        boolean isCParentIrouRoot = cParent.is(iruoRootId);
        // Each of these is assigned on every path before use. A new branch must assign all of
        // them, including null, or the method stops compiling.
        Json rSec_modifiers,
             rSec_modifyWarning, rSec_modifyWarning2,
             rSec_comment;
        ConceptType parentType = cParent.getType();
        // A TERMINAL_VALUE parent never gets an editable CLONE_ONLY or a restrictor modification
        // warning. The disabled checkbox names LINK_ONLY, NEW_ONLY and LINK_NEW as the restrictors
        // allowed for that type.
        boolean notTerminalValue = ConceptType.TERMINAL_VALUE != parentType;
        IRelationInt metaRel = r.getMetaRelation();

        // A meta-information parent gets a specifier list chosen by getNeededStringedRelSpecs and
        // editable restrictors. Any other parent falls to the target-information branch with a
        // short, fixed list.
        if (cParent.isMetaInformation()) {
            // The note stays null except for a ROOT or NONTERMINAL parent that is not the
            // iruoRootId root. It is passed as the last section element in every meta-information
            // branch except TERMINAL_SORT.
            Json note = null;
            if (ConceptType.ROOT == parentType || ConceptType.NONTERMINAL == parentType) {
                // For the iruoRootId root only LINK_ONLY stays editable. NEW_ONLY and CLONE_ONLY
                // are rendered unchecked and disabled, with the hint about LINK_ONLY versus PROXY.
                // The specifier list is built with the flag set to true.
                if  (isCParentIrouRoot) {
                    rSec_modifiers = uij.jsec(
                            uij.jtext(Strings.text("спецификатор - ограничители")),
                            uij.jselect("relation_specifier", getNeededStringedRelSpecs(parentType, metaRel.getEndSp(), endSpStr, true)),
                            uij.jtext(" - "),
                            uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), isRefRst, false, RelationRestrictorType.LINK_ONLY.prompt()),
                            uij.jspace(),
                            uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true, Strings.text(
                                    "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                    + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                    + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят")),
                            uij.jspace(),
                            notTerminalValue ? !isCParentIrouRoot
                                    ? uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), isCrnRst, false, RelationRestrictorType.CLONE_ONLY.prompt())
                                    : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, Strings.text(
                                        "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                        + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                        + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят"))
                                   : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно, поскольку для понятия типа '"
                                        + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" + RelationRestrictorType.LINK_ONLY.toHumanString()
                                        + "', '" + RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"),
                            note);
                } else {
                    // The note lists the combination rules a user must follow: a NOT_EMPTY_SEQ or
                    // NOT_EMPTY_SEQ_MM specifier allows only NEW_ONLY, a COPY or COPY_MM specifier
                    // requires CLONE_ONLY to be cleared, and a PROXY specifier requires every
                    // restrictor to be cleared. This form only shows the rules next to the
                    // controls and does not enforce them.
                    note = uij.jklass("iwe-error", uij.jtext(" \uD83D\uDDA2", "1. При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ
                            + " или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM + " только ограничитель '" + RelationRestrictorType.NEW_ONLY
                            + "' должен быть установлен (остальные должны быть сняты). \n2. При выборе спецификатора "
                            + RelationSpecifierType.COPY + " или " + RelationSpecifierType.COPY_MM + " ограничитель '" + RelationRestrictorType.CLONE_ONLY
                            + "' должен быть снят. \n3. При выборе спецификатора " + RelationSpecifierType.PROXY
                            + " все ограничители должны быть сняты."));
                    rSec_modifiers = uij.jsec(
                            uij.jtext(Strings.text("спецификатор - ограничители")),
                            uij.jselect("relation_specifier", getNeededStringedRelSpecs(parentType, metaRel.getEndSp(), endSpStr, false)),
                            uij.jtext(" - "),
                            uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), isRefRst, false, RelationRestrictorType.LINK_ONLY.prompt()),
                            uij.jspace(),
                            uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), isNewRst, false, RelationRestrictorType.NEW_ONLY.prompt()),
                            uij.jspace(),
                            notTerminalValue ? !isCParentIrouRoot
                                    ? uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), isCrnRst, false, RelationRestrictorType.CLONE_ONLY.prompt())
                                    : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, Strings.text(
                                        "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                        + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                        + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят"))
                                    : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно, поскольку для понятия типа '"
                                        + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" + RelationRestrictorType.LINK_ONLY.toHumanString()
                                        + "', '" + RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"),
                            note);
                }
            } else if (ConceptType.TERMINAL_SORT == parentType) {
                // A TERMINAL_SORT parent carries its own hint. It adds that NOT_EMPTY_SEQ or
                // NOT_EMPTY_SEQ_MM also requires the INTEGER sort. NEW_ONLY is locked only for the
                // iruoRootId root.
                rSec_modifiers =
                        uij.jsec(
                        uij.jtext(Strings.text("спецификатор - ограничители")),
                        uij.jselect("relation_specifier", getNeededStringedRelSpecs(parentType, metaRel.getEndSp(), endSpStr, isCParentIrouRoot)),
                        uij.jtext(" - "),
                        uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), isRefRst, false, RelationRestrictorType.LINK_ONLY.prompt()),
                        uij.jspace(),
                        !isCParentIrouRoot
                                ? uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), isNewRst, false, RelationRestrictorType.NEW_ONLY.prompt())
                                : uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true, Strings.text(
                                    "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                    + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                    + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят")),
                        uij.jspace(),
                        notTerminalValue ? !isCParentIrouRoot
                                ? uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), isCrnRst, false, RelationRestrictorType.CLONE_ONLY.prompt())
                                : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, Strings.text(
                                    "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                    + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                    + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят"))
                                : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно, поскольку для понятия типа '"
                                    + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" + RelationRestrictorType.LINK_ONLY.toHumanString()
                                    + "', '" + RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"),
                        uij.jklass("iwe-error",  uij.jtext(" \uD83D\uDDA2", "При выборе спецификатора " + RelationSpecifierType.NOT_EMPTY_SEQ
                                + " или " + RelationSpecifierType.NOT_EMPTY_SEQ_MM + " только ограничитель '" + RelationRestrictorType.NEW_ONLY
                                + "' должен быть установлен (остальные должны быть сняты). В качестве сорта понятия при этом должен быть выбран '"
                                + ValueType.INTEGER.toHumanString() + "' (остальные сорта недопустимы)."))
                );
            }
            else
                rSec_modifiers = uij.jsec(
                    uij.jtext(Strings.text("спецификатор - ограничители")),
                    uij.jselect("relation_specifier", getNeededStringedRelSpecs(parentType, metaRel.getEndSp(), endSpStr, isCParentIrouRoot)),
                    uij.jtext(" - "),
                    uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), isRefRst, false, RelationRestrictorType.LINK_ONLY.prompt()),
                    uij.jspace(),
                    !isCParentIrouRoot
                            ? uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), isNewRst, false, RelationRestrictorType.NEW_ONLY.prompt())
                            : uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true, Strings.text(
                                "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят")),
                    uij.jspace(),
                    notTerminalValue ? !isCParentIrouRoot
                            ? uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), isCrnRst, false, RelationRestrictorType.CLONE_ONLY.prompt())
                            : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, Strings.text(
                                "Установить невозможно: при ссылке на начальное понятие инфоресурса '") + Strings.text("Язык ИРУО") + Strings.text("' допустим либо только ограничитель '") + RelationRestrictorType.LINK_ONLY.toHumanString()
                                + "'" + Strings.text(", либо спецификатор '") + RelationSpecifierType.PROXY.toHumanString() + Strings.text("' (при этом ограничитель '")
                                + RelationRestrictorType.LINK_ONLY.toHumanString() + Strings.text("' должен быть снят"))
                            : uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно, поскольку для понятия типа '"
                                + ConceptType.TERMINAL_VALUE + "' допустимы только ограничители '" + RelationRestrictorType.LINK_ONLY.toHumanString()
                                + "', '" + RelationRestrictorType.NEW_ONLY.toHumanString() + "' и '" + RelationRestrictorType.LINK_NEW.toHumanString() + "'"),
                    note);
        }
        else {
            List<Json> options = new ArrayList<>();
            // with alternatives only every second specifier is offered
            boolean isSepOptions = metaRel.getEndSp() != RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES;
            // Options are taken by position from RelationSpecifierType.values(). With step 1 the
            // list offers values()[0] and values()[1]; with step 2 it offers only values()[0].
            // Reordering the enum constants changes which specifiers appear here.
            int maxNumOfSpecifiers = 2, step = isSepOptions ? 1 : 2;
            String specifierType;
            for (int i = 0; i < maxNumOfSpecifiers; i += step) {
                specifierType = RelationSpecifierType.values()[i].toString();
                // An option is preselected when its name equals endSpStr. endSpStr must be
                // non-null here because equals is called on it.
                options.add(uij.jklass("iwe-option", uij.joption(specifierType, specifierType, RelationSpecifierType.values()[i].prompt(), endSpStr.equals(specifierType))));
            }
            // From meta-information into target information the restrictors are fixed: LINK_ONLY
            // is checked and locked, and NEW_ONLY and CLONE_ONLY are unchecked and locked.
            rSec_modifiers = uij.jsec(
                    uij.jtext(Strings.text("спецификатор - ограничители")),
                    uij.jselect("relation_specifier", options.toArray(new Json[options.size()])),
                    uij.jtext(" - "),
                    uij.jcheckbox(RelationRestrictorType.LINK_ONLY.toString(), true, true, "Снять невозможно: при ссылке из метаинформации " +
                            "на понятие из целевой информации допустим только ограничитель '" + RelationRestrictorType.LINK_ONLY.toHumanString() + '\''),
                    uij.jspace(),
                    uij.jcheckbox(RelationRestrictorType.NEW_ONLY.toString(), false, true, "Установить невозможно: при ссылке из метаинформации " +
                            "на понятие из целевой информации допустим только ограничитель '" + RelationRestrictorType.LINK_ONLY.toHumanString() + '\''),
                    uij.jspace(),
                    uij.jcheckbox(RelationRestrictorType.CLONE_ONLY.toString(), false, true, "Установить невозможно: при ссылке из метаинформации " +
                            "на понятие из целевой информации допустим только ограничитель '" + RelationRestrictorType.LINK_ONLY.toHumanString() + '\''));
        }

        // A null result means no specifier warning. hasFrameWarnings is only ever set to true
        // here, never back to false, so a warning raised earlier by the same caller survives.
        Json changedModifiersWarning = getSpecifierModificationInfo(r),
                changedModifiersWarning2 = null;
        if (changedModifiersWarning != null) {
            rSec_modifyWarning = changedModifiersWarning;
            hasFrameWarnings.set(true);
        }
        else
            rSec_modifyWarning = null;

        // The restrictor warning is looked up only where CLONE_ONLY can be edited: not for a
        // TERMINAL_VALUE parent and not for the iruoRootId root.
        if (notTerminalValue) {
            if (! isCParentIrouRoot) {
                changedModifiersWarning2 = getRestrictorModificationInfo(r);
                if (changedModifiersWarning2 != null) {
                    rSec_modifyWarning2 = changedModifiersWarning2;
                    hasFrameWarnings.set(true);
                } else
                    rSec_modifyWarning2 = null;
            }
            else
                rSec_modifyWarning2 = null;
        }
        else
            rSec_modifyWarning2 = null;

        // The textarea shows getTranslation of rComment, not the raw comment, under the field name
        // relation_comment.
        rSec_comment = uij.jsec(uij.jtext(Strings.text("комментарий")),
                uij.jklass("iwe-multiline-input", uij.jtextarea("relation_comment", getTranslation(rComment), false)));

        // The warning slots may be null when there is nothing to warn about. The cId and rId
        // parameters are attached only outside the attributes tab.
        return uij.jblocks(isAttributesTab ? uij.jtext(Strings.text("Входящее отношение")) : uij.jtext(Strings.text("Атрибуты")),
                rSec_modifiers, rSec_modifyWarning, rSec_modifyWarning2, rSec_comment,
                ! isAttributesTab ? uij.jadditionalParams(ui.params("cId", cParent.getId(), "rId", rId)) : null);
    }
}
