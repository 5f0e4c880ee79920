/*
 * The tips pages' language: each page holds its English text in #en and its Chinese text in #cn
 * (hidden); with lang=cn in the query, as the guide asks in Chinese, the Chinese text shows instead.
 */
if (/[?&]lang=cn(&|$)/.test(location.search)) {
    document.getElementById("en").hidden = true;
    document.getElementById("cn").hidden = false;
}
