package ru.taldelin.iacp.is.iacpaas.ui;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobOutputStream;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Вспомогательные методы для работы с создаваемым интерфейсом.
 */
public class UiBuildHelper extends UiBuildHelperBase {
    /*
     * Имена "системных" атрибутов.
     */
    /** "class" (стиль, для CSS). */
    public static final String CLASS_ATTRIBUTE = "class";
    /** "id" (идентификатор, для CSS и JS). */
    public static final String ID_ATTRIBUTE = "id";
    /** "iacpaas-width" (ширина элемента). */
    public static final String WIDTH_ATTRIBUTE = "iacpaas-width";
    /** "iacpaas-height" (высота элемента). */
    public static final String HEIGHT_ATTRIBUTE = "iacpaas-height";
    /** "iacpaas-split-position" (позиция разделителя). */
    public static final String SPLIT_POSITION_ATTRIBUTE = "iacpaas-split-position";

    /** Префикс имени понятия с атрибутами элемента интерфейса (за ним следует тип элемента). */
    static final String INTERFACE_ELEMENT_PREFIX = "Атрибуты интерфейсного элемента ";

    /**
     * Создаёт элемент «Дополнительные параметры», в «дополнительные атрибуты» которого
     * записываются пары имя-значение из {@code params}.
     *
     * @param params дополнительные атрибуты
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept additionalParams(Map<String, Object> params) throws StorageException {
        // The element has no label and no own attributes; only the caller's pairs in
        // «дополнительные атрибуты» carry data.
        return addMiscAttributes(
                createUiElementAndGetAttrs("Дополнительные параметры", null, null, null, null),
                params);
    }

    /**
     * Создаёт элемент «Вложение» с надписью {@code filename} и пустым значением «содержимое»
     * в его атрибутах.
     *
     * @param filename отображаемое имя вложения
     * @return корень вставленной структуры
     */
    public static IConcept attachment(String filename) throws StorageException {
        // The root's «атрибуты» has a single child, the «Вложение» attributes concept. The empty
        // Blob placed there gives attachmentStream a «содержимое» to write into.
        IConceptGenerator attachment = createUiElement("Вложение", filename, null, null, null);
        ((IConceptGenerator) attachment.next("атрибуты").getChildren()[0])
                .generateWithValue("содержимое", new Blob());
        return attachment;
    }

    /**
     * Возвращает поток для записи в «содержимое» вложения, созданного методом
     * {@linkplain #attachment(String)}.
     *
     * @param ie корень элемента «Вложение»
     * @return поток записи содержимого
     */
    public static OutputStream attachmentStream(IConcept ie) throws StorageException {
        // Follows the same path that attachment built: «атрибуты», its only child, then
        // «содержимое». ie must be the root returned by attachment.
        IConcept ieAttrs = ie.next("атрибуты");
        IConcept attachmentSourceRoot = ieAttrs.getChildren()[0];
        IConcept attachmentSourceNotRoot = attachmentSourceRoot.nextByMeta("содержимое");
        // The editor is obtained on behalf of UiBuildHelper.class, as are the generators elsewhere
        // in this class.
        IConceptEditor editor = attachmentSourceNotRoot.getEditor(UiBuildHelper.class);
        return new BlobOutputStream(editor);
    }

    /**
     * Создаёт элемент «Принять блоб» с надписью {@code label}; в «системные атрибуты»
     * записываются {@code params} и пара &lt;#buttonText, {@code title}&gt;.
     *
     * @param label надпись
     * @param title надпись на кнопке
     * @param params дополнительные системные атрибуты (может быть {@code null})
     * @return корень вставленной структуры
     */
    public static IConcept blob(String label, String title, Map<String, Object> params)
            throws StorageException {
        // A null map is replaced so that the button text can still be added.
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // This writes into the caller's map, so a map passed in carries "#buttonText" afterwards,
        // replacing any earlier value under that key.
        params.put("#buttonText", title);
        return createUiElement("Принять блоб", label, null, params, null);
    }

    /**
     * Создаёт кнопку, у которой надпись и действие совпадают.
     *
     * @param label надпись/действие
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept button(String label) throws StorageException {
        return button(label, label);
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом
     * {@linkplain #button(String, String, String, boolean)} со следующими параметрами:
     * <ul>
     *  <li>{@code formId}: {@code null}</li>
     *  <li>{@code validate}: {@code false}</li>
     * </ul>
     *
     * @param label надпись
     * @param actionParamValue действие, указывающее на имя метода-обработчика нажатия
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept button(String label, String actionParamValue) throws StorageException {
        return button(label, actionParamValue, null, false);
    }

    /**
     * Генерирует следующую структуру:
     * <pre>
     *      «Кнопка»
     * |-----------------------------
     * | --> {@code label}(надпись)
     * | --> «атрибуты»
     * |-----------------|-----------
     *                   | --> <действие, {@code actionParamValue}>
     *                   | --> <кнопка-иконка, false>
     *                   | --> <идентификатор формы, {@code formId}>, если не {@code null}
     *                   | --> <проверка, {@code validate}>
     * </pre>
     * И возвращает корневой узел этой конструкции.
     *
     * @param label надпись
     * @param actionParamValue действие, указывающее на имя метода-обработчика нажатия
     * @param formId идентификатор формы, к которой относится кнопка, или {@code null}
     * @param validate проверка на корректность введенных данных
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept button(String label, String actionParamValue,
                                  String formId, boolean validate) throws StorageException {
        // A null formId is dropped by params, so «идентификатор формы» appears only when a form is
        // given. «кнопка-иконка» false is what distinguishes this from iconButton.
        return goToElementRoot(
                createUiElementAndGetAttrs(
                        "Кнопка",
                        label,
                        params(
                            "действие", actionParamValue,
                            "идентификатор формы", formId,
                            "кнопка-иконка", false,
                            "проверка", validate),
                        null,
                        null));
    }

    /**
     * Генерирует следующую структуру:
     * <pre>
     *      «Переключатель»
     * |-----------------------------
     * | --> {@code label}(надпись)
     * | --> «системные атрибуты»
     * |-----------------|-----------
     *                   | --> <помечен, да/нет>
     *                   | --> <недоступен, да/нет>
     * </pre>
     * И возвращает корневой узел этой конструкции.
     *
     * @param label надпись
     * @param checked помечен
     * @param disabled недоступен
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept checkbox(String label, boolean checked, boolean disabled)
            throws StorageException {
        // The flags are stored as the words "да" and "нет" in system attributes, not as booleans.
        return createUiElement(
                "Переключатель",
                label,
                null,
                params(
                        "помечен", checked ? "да": "нет",
                        "недоступен", disabled ? "да": "нет"),
                null);
    }

    /**
     * Генерирует следующую структуру:
     * <pre>
     *      «Переключатель»
     * |-----------------------------
     * | --> {@code label}(надпись)
     * | --> «системные атрибуты»
     * |-----------------|-----------
     *                   | --> <помечен, да/нет>
     *                   | --> <недоступен, да/нет>
     *                   | --> <имя, {@code name}>
     *                   | --> <значение, {@code value}>
     *                   | --> <title, {@code hint}>
     * </pre>
     * Пары с {@code null}-значением не создаются. Возвращает корневой узел этой конструкции.
     *
     * @param label надпись
     * @param name имя флага
     * @param value значение флага
     * @param checked помечен
     * @param disabled недоступен
     * @param hint подсказка
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept checkbox(String label, String name, String value,
                                    boolean checked, boolean disabled, String hint)
            throws StorageException {
        // A null name, value or hint is left out by params.
        return createUiElement(
                "Переключатель",
                label,
                null,
                params(
                        "помечен", checked ? "да": "нет",
                        "недоступен", disabled ? "да": "нет",
                        "имя", name,
                        "значение", value,
                        "title", hint),
                null);
    }

    /**
     * Создаёт элемент «Флеш-скрипт» без надписи с атрибутами «имя файла», «ширина», «высота»
     * и «версия flash»; {@code params} записываются в «дополнительные атрибуты».
     *
     * @param filename имя файла
     * @param width ширина скрипта
     * @param height высота скрипта
     * @param flashVersion версия flash
     * @param params дополнительные данные
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept flash(String filename, int width, int height, String flashVersion,
                                 Map<String, Object> params) throws StorageException {
        return addMiscAttributes(
                createUiElementAndGetAttrs(
                        "Флеш-скрипт",
                        null,
                        params(
                                "имя файла", filename,
                                "ширина", width,
                                "высота", height,
                                "версия flash", flashVersion),
                        null,
                        null),
                params);
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом
     * {@linkplain #flash(String, int, int, String, Map)} с версией flash, равной "10.0.0".
     *
     * @param filename имя файла
     * @param width ширина скрипта
     * @param height высота скрипта
     * @param params дополнительные данные
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept flash(String filename, int width, int height, Map<String, Object> params)
            throws StorageException {
        // "10.0.0" is the version used when none is given.
        return flash(filename, width, height, "10.0.0", params);
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом
     * {@linkplain #form(String, String, IConcept...)} без идентификатора формы.
     *
     * @param name имя формы
     * @param elements элементы формы
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept form(String name, IConcept... elements) throws StorageException {
        return form(name, null, elements);
    }

    /**
     * Создаёт элемент «Форма» с надписью {@code name}, атрибутом «идентификатор формы» и
     * переданными элементами во «вложенных элементах»; вложенные элементы удаляются из
     * UI-буфера.
     *
     * @param name имя формы
     * @param formId идентификатор формы
     * @param elements элементы формы
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept form(String name, String formId, IConcept... elements)
            throws StorageException {
        IConcept form = createUiElement(
            "Форма",
            name,
            params("идентификатор формы", formId),
            null,
            elements);

        // The elements are linked into the form first and only then detached from the buffer's top
        // level. Afterwards they no longer appear directly under the buffer.
        removeElementsFromUiBuffer(elements);

        return form;
    }

    /**
     * Создаёт элемент «Перенаправление» с надписью {@code name}; {@code params} записываются
     * в «системные атрибуты».
     *
     * @param name название (рекомендуется наименование страницы, на которую производится
     * перенаправление)
     * @param params дополнительные параметры
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept goToPage(String name, Map<String, Object> params)
            throws StorageException {
        return createUiElement("Перенаправление", name, null, params, null);
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом
     * {@linkplain #iconButton(String, String, String, boolean, Map)} без подтверждения
     * выполнения действия.
     *
     * @param klass имя класса(в CSS)
     * @param actionOnClick действие
     * @param hint подсказка
     * @param params дополнительные данные
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept iconButton(String klass, String actionOnClick,
                                      String hint, Map<String, Object> params)
            throws StorageException {
        return iconButton(klass, actionOnClick, hint, false, params);
    }

    /**
     * Создаёт элемент «Кнопка» без надписи с атрибутами «действие», «кнопка-иконка» = true и
     * «подтверждение»; в «системные атрибуты» записываются class и title (если не
     * {@code null}), а {@code params} — в «дополнительные атрибуты».
     *
     * @param klass имя класса(в CSS)
     * @param actionOnClick действие
     * @param hint подсказка
     * @param confirmation подтверждение
     * @param params дополнительные данные
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept iconButton(String klass, String actionOnClick, String hint,
                                      boolean confirmation, Map<String, Object> params)
            throws StorageException {
        // klass and hint go to system attributes and are omitted when null. The caller's params go
        // to «дополнительные атрибуты».
        return addMiscAttributes(
                createUiElementAndGetAttrs(
                        "Кнопка",
                        null,
                        params(
                                "действие", actionOnClick,
                                "кнопка-иконка", true,
                                "подтверждение", confirmation),
                        params(
                                CLASS_ATTRIBUTE, klass,
                                "title", hint),
                        null),
                params);
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом
     * {@linkplain #link(String, String, Map)} с параметром {@code hint}, равным {@code null}.
     *
     * @param ref надпись ссылки
     * @param params дополнительные параметры
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept link(String ref, Map<String, Object> params) throws StorageException {
        return link(ref, null, params);
    }

    /**
     * Создаёт элемент «Ссылка» с надписью {@code ref} и атрибутом &lt;тип, внутренняя
     * ссылка&gt;; title (если не {@code null}) записывается в «системные атрибуты», а
     * {@code params} — в «дополнительные атрибуты».
     *
     * @param ref надпись ссылки
     * @param hint подсказка
     * @param params дополнительные параметры
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept link(String ref, String hint, Map<String, Object> params)
            throws StorageException {
        return addMiscAttributes(
                createUiElementAndGetAttrs(
                        "Ссылка",
                        ref,
                        params(
                                "тип", "внутренняя ссылка"),
                        params(
                                "title", hint),
                        null),
                params);
    }

    /**
     * Создаёт элемент «Список» с переданными элементами во «вложенных элементах»; вложенные
     * элементы удаляются из UI-буфера.
     *
     * @param elements элементы списка
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept list(IConcept... elements) throws StorageException {
        IConcept list = createUiElement("Список", null, null, null, elements);
        // Same order as in form: link first, then detach.
        removeElementsFromUiBuffer(elements);

        return list;
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом
     * {@linkplain #listbox(String, boolean, String[], String...)} без обязательности значения
     * и без выбранных значений.
     *
     * @param label имя списка выбора
     * @param values значения для выбора
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept listbox(String label, String... values) throws StorageException {
        return listbox(label, false, null, values);
    }

    /**
     * Создаёт элемент «Выбор из списка» с множественным выбором. Надпись — {@code name} с
     * суффиксом "[]"; для каждого значения из {@code values} создаётся «вариант» со
     * «значением» и флагом «выделенный», который истинен, если значение входит в
     * {@code selectedValues}.
     *
     * @param name имя списка выбора
     * @param valueRequired значение требуется
     * @param selectedValues выбранные значения (может быть {@code null})
     * @param values значения для выбора
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept listbox(String name, boolean valueRequired,
                                   String[] selectedValues, String... values)
                                                                             throws StorageException {
        // The name gets a "[]" suffix; for example, "tags" becomes the label "tags[]".
        IConceptGenerator ie =
                createUiElementAndGetAttrs(
                        "Выбор из списка",
                        name + "[]",
                        params("требуется значение", valueRequired),
                        null,
                        null);

        //флаг множественного выбора
        if (selectedValues == null) {
            // A null selection becomes an empty array, so every variant gets «выделенный» false.
            selectedValues = new String[0];
        }
        ie.generateWithValue("множественный выбор", true);

        //генерация вариантов выбора
        IConceptGenerator variants = ie.generateCopy("варианты");
        for (String value: values) {
            // Each variant is named by its value, so duplicate values produce separate variants
            // with the same name.
            IConceptGenerator variant =
                    variants.generateWithName("вариант", value);
            variant.generateWithValue("значение", value);
            variant.generateWithValue("выделенный",
                                      ParamChecker.equalsToSome(value, selectedValues));
        }
        return goToElementRoot(ie);
    }

    /**
     * Создаёт элемент «Параграфы» с переданными элементами во «вложенных элементах»;
     * вложенные элементы удаляются из UI-буфера.
     *
     * @param paragraphs параграфы
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept paragraphs(IConcept... paragraphs) throws StorageException {
        IConcept sec = createUiElement("Параграфы", null, null, null, paragraphs);
        removeElementsFromUiBuffer(paragraphs);

        return sec;
    }

    /**
     * Создаёт элемент «Радиокнопка» с надписью {@code label} и атрибутом «требуется
     * значение»; в «системные атрибуты» записываются «включен» (да/нет), «имя» и «значение».
     *
     * @param label надпись
     * @param selected включен
     * @param valueRequired значение требуется
     * @param group имя группы
     * @param value значение радиокнопки
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept radiobutton(String label, boolean selected, boolean valueRequired,
                                       String group, String value) throws StorageException {
        // group is stored as «имя», so radio buttons built with the same group share that name.
        return createUiElement(
                "Радиокнопка",
                label,
                params("требуется значение", valueRequired),
                params(
                        "включен", selected ? "да": "нет",
                        "имя", group,
                        "значение", value),
                null);
    }

    /**
     * Создаёт элемент «Раздел» с переданными элементами во «вложенных элементах»;
     * вложенные элементы удаляются из UI-буфера.
     *
     * @param subElements вложенные элементы
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept sec(IConcept... subElements) throws StorageException {
        IConcept sec = createUiElement("Раздел", null, null, null, subElements);
        removeElementsFromUiBuffer(subElements);

        return sec;
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом {@linkplain #sec(IConcept...)},
     * с системными атрибутами class и title (если они не {@code null}).
     *
     * @param klass значения для CSS-атрибута "class"
     * @param hint подсказка
     * @param subElements вложенные элементы
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept sec(String klass, String hint, IConcept... subElements)
            throws StorageException {
        IConcept sec = createUiElement(
                "Раздел", null, null, params("class", klass, "title", hint), subElements);
        removeElementsFromUiBuffer(subElements);

        return sec;
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом
     * {@linkplain #select(String, String, String...)} с {@code selectedValue}, равным {@code null}.
     *
     * @param destValue надпись
     * @param values значения для выбора
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept select(String destValue, String... values) throws StorageException {
        return select(destValue, null, values);
    }

    /**
     * Создаёт элемент «Выбор из списка» без множественного выбора с надписью
     * {@code destValue}; для каждого значения из {@code values} создаётся «вариант» со
     * «значением» и флагом «выделенный», который истинен, если значение совпадает с
     * {@code selectedValue}.
     *
     * @param destValue надпись
     * @param selectedValue выбранное значение
     * @param values значения для выбора
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept select(String destValue, String selectedValue, String... values)
            throws StorageException {
        IConceptGenerator ie =
                createUiElementAndGetAttrs("Выбор из списка", destValue, null, null, null);

        // Null becomes "" so that equals cannot throw. As a result, a value that is itself ""
        // counts as selected: select("Цвет", null, "", "red") marks the "" variant. A null entry
        // in values is never selected.
        selectedValue = selectedValue == null ? "" : selectedValue;

        //флаг множественного выбора
        ie.generateWithValue("множественный выбор", false);

        //генерация вариантов выбора
        IConceptGenerator variants = ie.generateCopy("варианты");
        for (String value: values) {
            IConceptGenerator variant =
                    variants.generateWithName("вариант", value);
            variant.generateWithValue("значение", value);
            variant.generateWithValue("выделенный", selectedValue.equals(value));
        }

        return goToElementRoot(ie);
    }

    /**
     * Создаёт элемент «Выбор из списка» с надписью {@code label} и переданными элементами во
     * «вложенных элементах»; вложенные элементы удаляются из UI-буфера.
     *
     * @param label имя списка выбора
     * @param elements варианты
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept select(String label, IConcept... elements) throws StorageException {
        // A call with only a label, select("x"), matches both this overload and select(String,
        // String...), so it does not compile. Pass at least one element or value.
        IConcept select = createUiElement("Выбор из списка", label, null, null, elements);
        removeElementsFromUiBuffer(elements);

        return select;
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом
     * {@linkplain #optgroup(String, String, IConcept...)}, где первый аргумент {@code null}.
     *
     * @param label надпись
     * @param elements элементы
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept optgroup(String label, IConcept... elements) throws StorageException {
        return optgroup(null, label, elements);
    }

    /**
     * Создаёт элемент «Группа опций в списке выбора» с надписью {@code label}, системным
     * атрибутом class (если {@code klass} не {@code null}) и переданными элементами во
     * «вложенных элементах»; вложенные элементы удаляются из UI-буфера.
     *
     * @param klass имя класса(для CSS и JS)
     * @param label надпись
     * @param elements элементы
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept optgroup(String klass, String label, IConcept... elements)
            throws StorageException {
        // params("class", null) would also give an empty map, which is skipped. The null branch
        // only avoids building that map.
        IConcept optgroup = createUiElement(
                "Группа опций в списке выбора",
                label,
                null,
                klass != null
                    ? params("class", klass)
                    : null,
                elements);
        removeElementsFromUiBuffer(elements);

        return optgroup;
    }

    /**
     * Создаёт элемент «Опция в списке выбора» с надписью {@code label}; «значение» и
     * «выделенный» записываются в «дополнительные атрибуты».
     *
     * @param label надпись
     * @param value значение
     * @param selected выделенность
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept option(String label, String value, boolean selected)
            throws StorageException {
        // value and selected are stored as strings in «дополнительные атрибуты», selected as
        // "true" or "false". A null value is left out.
        return addMiscAttributes(
                createUiElementAndGetAttrs(
                        "Опция в списке выбора",
                        label,
                        null,
                        null,
                        null),
                params(
                        "значение", value,
                        "выделенный", selected));
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом {@linkplain #option(String, String, boolean)}
     * с {@code selected == false}.
     *
     * @param label надпись
     * @param value значение
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept option(String label, String value) throws StorageException {
        return option(label, value, false);
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом {@linkplain #text(String, String)},
     * с {@code null}-параметром {@code hint}.
     *
     * @param text текстовое содержимое
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept text(String text) throws StorageException {
        return text(text, null);
    }

    /**
     * Создаёт элемент «Текст» без надписи с атрибутом «текст»; title (если не {@code null})
     * записывается в «системные атрибуты».
     *
     * @param text текстовое содержимое
     * @param hint подсказка
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept text(String text, String hint) throws StorageException {
        // The text has no label; its content goes into «текст» and is left out when null.
        return createUiElement(
                        "Текст",
                        null,
                        params("текст", text),
                        params("title", hint),
                        null);
    }

    /**
     * Однострочное поле ввода без текста и без обязательности значения.
     *
     * @param label надпись
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept textfield(String label) throws StorageException {
        return textfield(label, null);
    }

    /**
     * Однострочное поле ввода без обязательности значения.
     *
     * @param label надпись
     * @param text текст поля
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept textfield(String label, String text) throws StorageException {
        return textfield(label, text, false, false);
    }

    /**
     * Однострочное поле ввода.
     *
     * @param label надпись
     * @param text текст поля
     * @param valueRequired флаг/"требуется значение"
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept textfield(String label, String text, boolean valueRequired)
            throws StorageException {
        return textfield(label, text, false, valueRequired);
    }

    /**
     * Создаёт элемент «Поле ввода» с надписью {@code label} и атрибутами «текст» (если не
     * {@code null}), «многострочное поле ввода» и «требуется значение».
     *
     * @param label надпись
     * @param text текст поля
     * @param multiline указание на многострочность поля
     * @param valueRequired флаг/"требуется значение"
     * @return ссылка на корень вставленной структуры
     */
    private static IConcept textfield(String label, String text,
                                      boolean multiline, boolean valueRequired)
                                                                               throws StorageException {
        // A null text is left out, while multiline and valueRequired are always written.
        return createUiElement(
                        "Поле ввода",
                        label,
                        params(
                                "текст", text,
                                "многострочное поле ввода", multiline,
                                "требуется значение", valueRequired),
                        null,
                        null);
    }

    /**
     * Многострочное поле ввода без текста и без обязательности значения.
     *
     * @param label надпись
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept textarea(String label) throws StorageException {
        return textfield(label, null, true, false);
    }

    /**
     * Многострочное поле ввода.
     *
     * @param label надпись
     * @param text текст поля
     * @param valueRequired флаг/"требуется значение"
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept textarea(String label, String text, boolean valueRequired)
            throws StorageException {
        return textfield(label, text, true, valueRequired);
    }

    /**
     * Wiki-ссылка, отображаемое имя которой совпадает с {@code articleName}.
     *
     * @param articleName наименование статьи
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept wikilink(String articleName) throws StorageException {
        return wikilink(articleName, articleName, null);
    }

    /**
     * Wiki-ссылка без дополнительных параметров.
     *
     * @param articleName наименование статьи
     * @param visibleTitle отображаемое имя ссылки
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept wikilink(String articleName, String visibleTitle)
            throws StorageException {
        return wikilink(articleName, visibleTitle, null);
    }

    /**
     * Wiki-ссылка, отображаемое имя которой совпадает с {@code articleName}.
     *
     * @param articleName наименование статьи
     * @param params дополнительные параметры
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept wikilink(String articleName, Map<String, Object> params)
            throws StorageException {
        // wikilink(name, null) does not compile because null fits both String and Map. Cast the
        // null to choose an overload.
        return wikilink(articleName, articleName, params);
    }

    /**
     * Создаёт элемент «Ссылка» с надписью {@code visibleTitle} и атрибутами
     * &lt;тип, wiki-ссылка&gt; и &lt;ссылка, {@code articleName}&gt;; {@code params}
     * записываются в «дополнительные атрибуты».
     *
     * @param articleName наименование статьи
     * @param visibleTitle отображаемое имя ссылки
     * @param params дополнительные параметры
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept wikilink(String articleName, String visibleTitle,
                                    Map<String, Object> params) throws StorageException {
        return addMiscAttributes(
                createUiElementAndGetAttrs(
                        "Ссылка",
                        visibleTitle,
                        params(
                                "тип", "wiki-ссылка",
                                "ссылка", articleName),
                        null,
                        null),
                params);
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом {@linkplain #split(IConcept, IConcept, boolean)}
     * с параметром ориентации {@code true}.
     *
     * @param left элемент левой части
     * @param right элемент правой части
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept vertsplit(IConcept left, IConcept right) throws StorageException {
        return split(left, right, true);
    }

    /**
     * Генерирует структуру, аналогичную возвращаемой методом {@linkplain #split(IConcept, IConcept, boolean)}
     * с параметром ориентации {@code false}.
     *
     * @param up элемент верхней части
     * @param bottom элемент нижней части
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept horsplit(IConcept up, IConcept bottom) throws StorageException {
        return split(up, bottom, false);
    }

    /**
     * Создаёт элемент «Разделитель» с атрибутом «ориентация» и элементами {@code first} и
     * {@code second} во «вложенных элементах»; вложенные элементы удаляются из UI-буфера.
     *
     * @param first первый элемент
     * @param second второй элемент
     * @param vertically вертикальная ориентация
     * @return ссылка на корень вставленной структуры
     */
    public static IConcept split(IConcept first, IConcept second, boolean vertically)
            throws StorageException {
        // The array order sets the link order: first is the left or top part, second the right or
        // bottom part.
        IConcept split = createUiElement(
                "Разделитель",
                null,
                params("ориентация", vertically),
                null,
                new IConcept[]{first, second});
        // Both sides are detached after being linked, and each is counted even when null.
        removeElementsFromUiBuffer(first, second);

        return split;
    }

    /**
     * Adds one name-value pair to the element's «системные атрибуты», creating that concept if the
     * element has none. el must be an element root as returned by the builders here. Repeating a
     * name adds a second «атрибут» rather than replacing the first. el is returned so calls can
     * wrap a builder, e.g. klass("big", button("OK")).
     */
    private static IConcept decorateWithAttr(String name, String value, IConcept el)
                                                                                     throws StorageException {
        IConceptGenerator elGen = el.getGenerator(UiBuildHelper.class);
        IConceptGenerator sysAttrs =
                ((IConceptGenerator) elGen.next("системные атрибуты"));
        if (sysAttrs == null) {
            sysAttrs = elGen.generateCopy("системные атрибуты");
        }
        sysAttrs.generateWithName("атрибут", name).
                generateWithValue("значение", value);

        return el;
    }

    public static IConcept klass(String klass, IConcept el) throws StorageException {
        return decorateWithAttr(CLASS_ATTRIBUTE, klass, el);
    }

    public static IConcept id(String id, IConcept el) throws StorageException {
        return decorateWithAttr(ID_ATTRIBUTE, id, el);
    }

    /**
     * The number is stored as its decimal text; for example, 300 becomes "300". The String
     * overload stores its text as given, e.g. "50%".
     */
    public static IConcept width(int widthInPixel, IConcept el) throws StorageException {
        return decorateWithAttr(WIDTH_ATTRIBUTE, Integer.toString(widthInPixel), el);
    }

    public static IConcept width(String width, IConcept el) throws StorageException {
        return decorateWithAttr(WIDTH_ATTRIBUTE, width, el);
    }

    public static IConcept height(int heightInPixel, IConcept el) throws StorageException {
        return decorateWithAttr(HEIGHT_ATTRIBUTE, Integer.toString(heightInPixel), el);
    }

    public static IConcept height(String height, IConcept el) throws StorageException {
        return decorateWithAttr(HEIGHT_ATTRIBUTE, height, el);
    }

    public static IConcept splitPosition(int splitInPixel, IConcept el) throws StorageException {
        return decorateWithAttr(SPLIT_POSITION_ATTRIBUTE, Integer.toString(splitInPixel), el);
    }

    public static IConcept splitPosition(String split, IConcept el) throws StorageException {
        return decorateWithAttr(SPLIT_POSITION_ATTRIBUTE, split, el);
    }

    /**
     * The four subclasses add nothing but their type, so placement is told by class alone. inner
     * is public and not final.
     */
    public static final class UpPlaceholder extends Placeholder {
        public UpPlaceholder(IInforesource inner) {
            super(inner);
        }
    }

    public static final class DownPlaceholder extends Placeholder {
        public DownPlaceholder(IInforesource inner) {
            super(inner);
        }
    }

    public static final class LeftPlaceholder extends Placeholder {
        public LeftPlaceholder(IInforesource inner) {
            super(inner);
        }
    }

    public static final class RightPlaceholder extends Placeholder {
        public RightPlaceholder(IInforesource inner) {
            super(inner);
        }
    }

    private static abstract class Placeholder {
        public IInforesource inner;

        public Placeholder(IInforesource inner) {
            this.inner = inner;
        }
    }

    /**
     * Возвращает {@link Map таблицу}, построенную из пар «ключ, значение», идущих подряд в
     * {@code objs}. Ключи приводятся к строкам через {@linkplain Object#toString()}, пары с
     * {@code null}-значением пропускаются.
     * Предварительное условие: чётное количество аргументов.
     *
     * @param objs пары «ключ, значение»
     * @return таблица параметров
     */
    public static Map<String, Object> params(Object... objs) {
        // The assertion runs only with -ea. Without it, an odd count fails at objs[i + 1] with
        // ArrayIndexOutOfBoundsException; for example, three arguments reach index 3.
        assert objs.length % 2 == 0;

        // The capacity is the number of pairs; for example, eight arguments give 4. Skipped null
        // values only leave the map smaller.
        Map<String, Object> result = new HashMap<String, Object>(objs.length / 2);

        for (int i = 0; i < objs.length; i += 2) {
            Object value = objs[i + 1];
            // Dropping null values lets callers pass optional settings such as formId or hint
            // directly, and the element then simply gets no such attribute. If every value is
            // null, the result is an empty map, which the builders treat like null.
            if (value != null) {
                // A null key throws NullPointerException here only when its value is non-null. A
                // repeated key keeps the later value.
                result.put(objs[i].toString(), value);
            }
        }

        return result;
    }

    private static IConceptGenerator getUiBuffer() throws StorageException {
        // Lazy setup on the first call. It fixes newUiFragment, the relation every element is
        // generated through, and creates the buffer that new elements hang from until a container
        // detaches them. Both are static, so they persist across all later calls.
        if (uiBuffer == null) {
            //получение отношения для нового фрагмента UI
            IRelation[] outcomingRelations = uiStructure.getAxiom().getOutcomingRelations();
            // With assertions disabled, an axiom with several outgoing relations silently uses the
            // first one. With none, indexing the empty array throws
            // ArrayIndexOutOfBoundsException.
            assert outcomingRelations.length == 1;
            newUiFragment = outcomingRelations[0];

            //создание буфера
            uiBuffer = uiStructure.getGeneratorByMeta(UiBuildHelper.class)
                    .generate("uibuffer").generateFromAxiom();
        }

        return uiBuffer;
    }

    /**
     * Returns the type-specific attributes concept rather than the element, so callers can add
     * more under it. They reach the element through goToElementRoot.
     */
    private static IConceptGenerator createUiElementAndGetAttrs(String type, String label,
            Map<String, Object> attrs, Map<String, Object> sysAttrs, IConcept[] subElements)
                    throws StorageException {
        // The call target getUiBuffer() is evaluated before the argument, so newUiFragment is read
        // only after the first call has assigned it. If the field were copied into a local before
        // this call, the very first element would be generated without that relation.
        IConceptGenerator element = getUiBuffer().generateCopy(newUiFragment);

        //добавление надписи
        if (label != null) {
            element.generateWithValue("надпись", label);
        }

        // A null or empty array creates no «вложенные элементы». Null entries inside the array are
        // skipped, so a split with one null side links a single element.
        if (subElements != null && subElements.length > 0) {
            IConceptGenerator elementsGen = element.generateCopy("вложенные элементы");
            for (IConcept el: subElements) {
                if (el != null) {
                    elementsGen.generateLink("Элемент интерфейса", el);
                }
            }
        }

        // An empty map creates no «системные атрибуты»; decorateWithAttr therefore creates that
        // concept when it is missing.
        if (sysAttrs != null && !sysAttrs.isEmpty()) {
            addAttributesInConcept(
                    sysAttrs,
                    element.generateCopy("системные атрибуты"));
        }

        // Always created, even with no attributes. Its name is the prefix plus the type, e.g.
        // "Атрибуты интерфейсного элемента Кнопка". It is the only child of «атрибуты», which
        // goToElementRoot and attachmentStream rely on.
        IConceptGenerator attrsCg =
                element.generateCopy("атрибуты").
                        generateCopy(INTERFACE_ELEMENT_PREFIX + type);

        if (attrs != null && attrs.size() > 0) {
            for (Map.Entry<String, Object> entry: attrs.entrySet()) {
                // Values are passed as the original objects, unlike system and additional
                // attributes, which are stored as strings. So "ширина" is passed as an Integer and
                // "проверка" as a Boolean.
                attrsCg.generateWithValue(entry.getKey(), entry.getValue());
            }
        }

        return attrsCg;
    }

    private static void addAttributesInConcept(Map<String, Object> attrs,
            IConceptGenerator ieAttrs) throws StorageException {
        if (attrs != null && attrs.size() > 0) {
            for (Map.Entry<String, Object> entry: attrs.entrySet()) {
                // Every value is written through toString, e.g. Boolean true becomes "true", so
                // each value must be non-null. params() already removes nulls, but maps passed in
                // directly are written as given.
                ieAttrs.generateWithName("атрибут", entry.getKey())
                        .generateWithValue(
                                "значение", entry.getValue().toString());
            }
        }
    }

    private static IConcept addMiscAttributes(IConceptGenerator ie, Map<String, Object> params)
            throws StorageException {
        // «дополнительные атрибуты» is created even when params is null or empty.
        addAttributesInConcept(
                params,
                ie.generateCopy("дополнительные атрибуты"));
        return goToElementRoot(ie);
    }

    /**
     * This works only on the concept returned by createUiElementAndGetAttrs. The first hop leads
     * from the type-specific attributes concept to «атрибуты», and the second leads from
     * «атрибуты» to the element itself. Given an element root or any other node, it climbs to a
     * different concept.
     */
    private static IConceptGenerator goToElementRoot(IConcept el) throws StorageException {
        //чтобы получить элемент надо сделать переход по единственному входящему и еще раз - по
        //единственному входящему же
        return (IConceptGenerator)
                    el.getIncomingRelations()[0]
                        .getBegin()
                        .getIncomingRelations()[0]
                        .getBegin();
    }

    private static IConceptGenerator createUiElement(String type, String label,
                                                     Map<String, Object> attrs,
                                                     Map<String, Object> sysAttrs,
                                                     IConcept[] subElements)
                                                                          throws StorageException {
        // Same as createUiElementAndGetAttrs, but returns the element root, for builders that add
        // nothing more under the attributes concept.
        return goToElementRoot(
                    createUiElementAndGetAttrs(type, label, attrs, sysAttrs, subElements));
    }

    /**
     * Удаляет переданные элементы интерфейса из UI-буфера и увеличивает счётчик элементов.
     * @param elements элементы интерфейса
     */
    public static void removeElementsFromUiBuffer(IConcept... elements)
            throws StorageException {
        if (elements != null) {
            // This counts every array slot, including null entries and elements that were not in
            // the buffer. The total is therefore the number of elements handed to containers, not
            // the number created.
            elementCount += elements.length;

            IConceptGenerator uiBuffer = getUiBuffer();
            IRelation rel = null;

            for (IConcept el: elements) {
                // Deletes only the buffer's own outgoing relation to the element; the link made in
                // a container's «вложенные элементы» is a separate relation. An element no longer
                // directly under the buffer yields null and is skipped, but it was still counted
                // above.
                if (el != null && (rel = uiBuffer.getOutRelation(el)) != null) {
                    rel.delete(UiBuildHelper.class);
                }
            }
        }
    }

    /**
     * Returns the running total from removeElementsFromUiBuffer. Elements never placed in a
     * container are not counted.
     */
    public static int getElementCount() {
        return elementCount;
    }
}
