/*
 * Supplies the user-facing text of a privacy notice and terms of use in English and Arabic, as
 * plain string tables. sections() returns one row per notice section, holding a heading and a body
 * in each language. permission() returns the explanation for a single permission, chosen by row
 * number and language. sections() reuses permission()'s VPN row as the opening of its blocking
 * section, so that paragraph is written only once for both uses. Neither method reads or writes
 * fields, and each builds its tables anew on every call, so there is no shared state and no
 * required call order.
 */
package com.evnovio.app;

/**
 * Holds no fields and only static methods, so there is nothing to construct or initialise before
 * use. Being final and package-private, it can't be subclassed, and only code in this package can
 * call it.
 */
final class PolicyText {
    /**
     * Returns ten rows, each with four strings in a fixed column order: English heading, Arabic
     * heading, English body, Arabic body. A caller wanting one language reads columns 0 and 2 for
     * English, or 1 and 3 for Arabic. For example, sections()[3][2] is the English body of
     * "Blocking & its limits", and it begins with the text of permission(4, false). A new outer
     * array and new row arrays are allocated on every call, so a caller that changes entries in
     * the result does not affect what later calls return.
     */
    static String[][] sections() {
        // Section order is the order of these literals. Reordering rows or the four columns within
        // a row changes which indices callers must use. Most bodies are concatenations of literals
        // only. The two permission(4, …) calls are the non-constant parts, and they run each time
        // sections() is called. Each row must keep exactly four entries so that indexing by column
        // 0 to 3 stays valid for every section.
        return new String[][]{
                {"About this version", "عن هذا الإصدار",
                        "Netvoryn is a utility for local network consumption and optional app blocking. "
                                + "App version 0.10.8. Notice version "
                                + "9 · 8 November 2026. It is not an antivirus, "
                                + "anonymity service or encrypted remote VPN.",
                        "Netvoryn أداة لقياس استهلاك الشبكات محليًا وحجب التطبيقات اختياريًا. إصدار التطبيق "
                                + "0.10.8. الإشعار إصدار ٩"
                                + " · ٨ نوفمبر ٢٠٢٦. ليس مضاد فيروسات أو خدمة إخفاء هوية أو VPN خارجيًا مشفرًا."},
                {"Local data", "البيانات المحلية",
                        "We store Wi-Fi names, estimated received/sent totals, hourly network history, meter baselines "
                                + "and resets, limits, warning preferences, selected blocking packages, display preferences "
                                + "and agreement version/time. Android per-app statistics are read with permission and "
                                + "held in memory rather than a persistent app-usage database.",
                        "نحفظ أسماء Wi-Fi وتقديرات مجاميع الاستقبال والإرسال وسجل الشبكات الساعي وأساس العدادات "
                                + "وعمليات تصفيرها والحدود وتفضيلات التنبيه وحزم التطبيقات المختارة للحجب وتفضيلات "
                                + "العرض وإصدار الاتفاقية ووقت قبولها. تُقرأ إحصاءات كل تطبيق بإذنك وتبقى في الذاكرة، "
                                + "لا في قاعدة سجل دائمة للتطبيقات."},
                {"Your permissions", "أذوناتك",
                        "Each permission enables a separate feature and can be skipped during setup. Location identifies "
                                + "Wi-Fi names, not GPS coordinates; without it, traffic is grouped under an unnamed network. "
                                + "Usage access enables per-app statistics and automatic per-app allowance cutoffs. "
                                + "Notifications show "
                                + "service state and warnings; a network name may appear according to lock-screen settings. "
                                + "VPN consent enables local blocking but does not start it. You can review or revoke "
                                + "permissions later in Android settings.",
                        "يفعّل كل إذن ميزة مستقلة ويمكن تخطيه أثناء الإعداد. يُستخدم الموقع لمعرفة أسماء "
                                + "Wi-Fi وليس إحداثيات GPS؛ ودونه يُجمع الاستهلاك ضمن شبكة غير مسماة. يتيح الوصول "
                                + "إلى الاستخدام إحصاءات التطبيقات والقطع التلقائي بحسب حصة التطبيق. "
                                + "تعرض الإشعارات حالة الخدمة والتنبيهات؛ وقد يظهر اسم الشبكة "
                                + "وفق إعدادات شاشة القفل. يتيح إذن VPN الحجب المحلي لكنه لا يشغّله. "
                                + "يمكنك مراجعة الأذونات أو سحبها لاحقًا "
                                + "من إعدادات Android."},
                {"Blocking & its limits", "الحجب وحدوده",
                        permission(4, false) + " Allowed traffic is not encrypted by this app. "
                                + "Restoring an active protection session after a device restart is optional and controlled "
                                + "from first-run setup or Startup settings. Revoking VPN consent prevents restoration. "
                                + "Limit cutoff requires explicit activation and running protection. System exceptions, other Android "
                                + "profiles and hotspot clients may not be covered. Zero overrun is not guaranteed.",
                        permission(4, true) + " لا يشفر التطبيق الاتصال المسموح. استعادة جلسة الحماية النشطة بعد "
                                + "إعادة تشغيل الجهاز اختيارية ويمكن التحكم بها من الإعداد الأول أو إعدادات البدء. "
                                + "يمنع سحب إذن VPN الاستعادة. يتطلب قطع الاتصال عند حد الاستهلاك اختيارًا صريحًا "
                                + "وتشغيل الحماية. قد لا يشمل الحجب استثناءات النظام وملفات Android الأخرى "
                                + "وأجهزة مشاركة الاتصال. لا نضمن انعدام تجاوز الحد."},
                {"Background activity & accuracy", "الخلفية ودقة القياس",
                        "After setup, tracking runs independently of protection: typically every second "
                                + "while visible, every 30 seconds in background, and about every second for armed cutoff "
                                + "while protection runs. Android may restore the visible meter service after boot "
                                + "or an ordinary system kill; force-stop and manufacturer cleaners can still interrupt "
                                + "it. The app records the latest successful sample and reports detected gaps. "
                                + "Measurements may include local transfers. Android statistics can be delayed or grouped; "
                                + "app charts may use estimates. These are not provider billing records or guaranteed remaining allowance.",
                        "بعد الإعداد يعمل التتبع مستقلًا عن الحماية: عادة كل ثانية أثناء العرض وكل ٣٠ ثانية في "
                                + "الخلفية، ونحو كل ثانية لفحص القطع المفعّل أثناء تشغيل الحماية. "
                                + "قد يعيد Android خدمة العداد الظاهرة بعد الإقلاع أو إيقاف النظام العادي؛ "
                                + "ويبقى الإيقاف الإجباري وأدوات تنظيف الشركة قادرين على قطعها. "
                                + "يسجل التطبيق وقت آخر عينة ناجحة ويعرض الفجوات المكتشفة. "
                                + "قد تشمل القياسات النقل المحلي، وقد تتأخر إحصاءات Android أو تتجمع "
                                + "وتستخدم الرسوم تقديرات. ليست هذه سجلات فوترة المزود أو رصيد باقة مضمونًا."},
                {"Retention & deletion", "الاحتفاظ والحذف",
                        "Hourly network and meter-reset history older than 90 days is cleaned up when measurements are "
                                + "written; totals and preferences remain until cleared or uninstalled. Local diagnostics "
                                + "rotate at about 512 KiB combined, with times, service states and error types, not Wi-Fi "
                                + "names, app lists, IP addresses, URLs or packet contents. "
                                + "Diagnostic retention is size-based, not a fixed duration. "
                                + "Clear Android app storage or uninstall to delete local data. Backup "
                                + "and transfer backup are disabled; lost data may not be recoverable. "
                                + "USB diagnostic review is at your request; exported copies must be deleted separately.",
                        "تُنظّف تفاصيل الشبكات الساعية وسجل التصفير الأقدم من ٩٠ يومًا عند كتابة قياسات "
                                + "جديدة؛ وتبقى المجاميع والإعدادات حتى مسح البيانات أو إزالة التطبيق. "
                                + "تُدوّر ملفات التشخيص عند نحو ٥١٢ كيلوبايت مجتمعة وتشمل الأوقات وحالات الخدمة وأنواع الأخطاء، "
                                + "دون أسماء Wi-Fi أو قوائم التطبيقات أو عناوين IP أو الروابط أو محتوى الحزم. "
                                + "احتفاظ التشخيص محدود بالحجم لا بمدة ثابتة. "
                                + "امسح بيانات التطبيق من Android أو أزله لحذف البيانات المحلية. "
                                + "النسخ الاحتياطي ونقل نسخة البيانات معطّلان؛ وقد لا يمكن استرجاع البيانات المفقودة. "
                                + "مراجعة التشخيص عبر USB بطلبك؛ وتُحذف النسخ المصدّرة منفصلة."},
                {"No remote collection", "لا جمع خارجي",
                        "This build has no account, analytics or advertising SDK. It does not upload, sell or share "
                                + "recorded data with a remote service. Android manages its own system functions. Future advertising, remote processing or materially changed "
                                + "use needs an updated notice and any required separate consent before activation.",
                        "لا يحتوي الإصدار على حساب أو حزمة تحليلات أو إعلانات. لا يرفع البيانات المسجلة أو يبيعها "
                                + "أو يشاركها مع خدمة خارجية. يدير Android وظائف نظامه. تتطلب إضافة إعلانات أو "
                                + "معالجة خارجية أو تغيير جوهري في الاستخدام تحديث الإشعار وأي موافقة منفصلة لازمة "
                                + "قبل التفعيل."},
                {"Update checks", "فحص التحديثات",
                        "Update checks contact publisher.example when the app opens, at most about once "
                                + "every six hours while automatic checks are enabled. The hosting provider receives normal "
                                + "connection metadata such as your IP address. No usage history, app list or device identifier is sent. "
                                + "Disable automatic checks in Settings. Notifications require permission; downloads and installation remain manual.",
                        "يتصل فحص التحديثات بموقع publisher.example عند فتح التطبيق، وبحد أقصى مرة "
                                + "كل ست ساعات تقريبًا عند تفعيل الفحص التلقائي. يستقبل مزود الاستضافة بيانات "
                                + "الاتصال المعتادة مثل عنوان IP. لا يُرسل سجل الاستهلاك أو قائمة التطبيقات أو "
                                + "معرّف جهاز. يمكنك تعطيل الفحص التلقائي من الإعدادات. تتطلب التنبيهات إذن "
                                + "الإشعارات، ويظل التنزيل والتثبيت يدويين."},
                {"Terms of use", "شروط الاستخدام",
                        "Use only on devices you are authorized to manage and in accordance with applicable law. You "
                                + "control blocking and must keep essential communications available. This "
                                + "initial release may contain defects; do not rely on it for emergencies, security guarantees "
                                + "or billing. You may stop services, revoke permissions or uninstall at any time. Nothing here "
                                + "waives rights that applicable law does not permit to be waived. Decline to exit without completing setup.",
                        "استخدم التطبيق فقط على أجهزة مخوّل بإدارتها ووفق القانون المنطبق. أنت تتحكم في "
                                + "الحجب وعليك إبقاء الاتصالات الضرورية متاحة. قد يتضمن الإصدار الأولي عيوبًا؛ "
                                + "لا تعتمد عليه للطوارئ أو ضمان الأمان أو الفوترة. يمكنك إيقاف الخدمات أو "
                                + "سحب الأذونات أو إزالة التطبيق في أي وقت. لا يلغي هذا النص حقوقًا لا يسمح "
                                + "القانون بالتنازل عنها. يمكنك الرفض والخروج دون إكمال الإعداد."},
                {"Publisher & contact", "الناشر والتواصل",
                        "Responsible publisher: Sample Publisher. Support and privacy requests: "
                                + "support@publisher.example. Full notice: https://publisher.example/privacy/netvoryn . "
                                + "Public downloads and updates are manual from the official website; no automatic installation. Keep the production signing identity for future updates. "
                                + "Android 10+ is supported for installation, while named Wi-Fi metering requires Android 12+ and the required permissions.",
                        "الناشر المسؤول: ناشر نموذجي. الدعم وطلبات الخصوصية: "
                                + "support@publisher.example. السياسة: https://publisher.example/ar/privacy/netvoryn . "
                                + "التنزيل والتحديث يدويان من الموقع الرسمي، ولا يوجد تثبيت تلقائي. "
                                + "تتطلب التحديثات هوية التوقيع الإنتاجية نفسها. يتاح التثبيت على Android 10 فأحدث، "
                                + "ويتطلب قياس Wi-Fi حسب الاسم Android 12 فأحدث مع الأذونات اللازمة."}
        };
    }

    /**
     * Looks up one explanation by row and language: row 1 is location, 2 notifications, 3 usage
     * access and 4 VPN consent, while row 0 holds an empty entry in both columns. Valid rows are 0
     * to 4 only. Any other value, including a negative one, makes the array access throw
     * ArrayIndexOutOfBoundsException. The language flag can never go out of range, because it
     * selects only column 0 or 1.
     */
    static String permission(int row, boolean arabic) {
        // The table is a local variable built on every call, with the English text in column 0 and
        // the Arabic text in column 1 of each row. Adding a permission means appending a new row
        // with both columns. Existing rows must not shift, because sections() refers to the VPN
        // text by the fixed index 4.
        String[][] text = {
                {"", ""},
                {"Precise location lets Android reveal the connected Wi-Fi name. We do not request GPS coordinates. "
                        + "Device Location must also be on. Approximate location may leave networks unidentified. Without access, named-network counters are limited.",
                        "يتيح الموقع الدقيق لـ Android إظهار اسم شبكة Wi-Fi المتصلة. لا نطلب إحداثيات GPS. "
                                + "يجب تشغيل الموقع في الهاتف أيضًا. الموقع التقريبي قد لا يكشف اسم الشبكة؛ "
                                + "ودون الإذن تتقيّد عدادات الشبكات بأسمائها."},
                {"Notifications show service status and usage warnings. Without them you may miss a budget warning. "
                        + "This permission does not start protection.",
                        "تعرض الإشعارات حالة الخدمة وتنبيهات الاستهلاك. دونها قد يفوتك تنبيه قرب انتهاء الباقة. "
                                + "هذا الإذن لا يشغّل الحماية."},
                {"Usage access reads Android's Wi-Fi and mobile statistics for other apps on this device. "
                        + "Statistics stay in memory and may be delayed or grouped. Without access, per-app consumption is unavailable.",
                        "يقرأ الوصول إلى الاستخدام إحصاءات Android لاستهلاك التطبيقات الأخرى عبر Wi-Fi "
                                + "وبيانات الهاتف على هذا الجهاز. تبقى الإحصاءات في الذاكرة وقد يؤخرها "
                                + "النظام أو يجمعها. دون الإذن لن يظهر استهلاك كل تطبيق."},
                {"With your consent, selected apps' packets enter an on-device VPN and are discarded. "
                        + "We do not inspect, store or share packet contents or send them to a VPN server. Other apps connect directly. "
                        + "Only one VPN can run; protection may replace another VPN. Permission alone does not start blocking. "
                        + "Do not enable Android's Block connections without VPN.",
                        "بموافقتك، تدخل حزم التطبيقات المختارة إلى VPN على الجهاز وتُسقط. لا نفحص محتواها "
                                + "أو نخزّنه أو نشاركه أو نرسله لخادم VPN. تتصل التطبيقات الأخرى مباشرة. "
                                + "يعمل VPN واحد فقط؛ وقد تحل الحماية محل VPN آخر. منح الإذن وحده لا يبدأ الحجب. "
                                + "لا تفعّل «حظر الاتصالات بدون VPN» في Android."}
        };
        // The row index is applied first, then the boolean picks the column: true gives 1 (Arabic)
        // and false gives 0 (English). Tracing permission(2, true) gives text[2][1], the Arabic
        // notifications paragraph. permission(5, false) fails at text[5], before any column is
        // chosen.
        return text[row][arabic ? 1 : 0];
    }
}
