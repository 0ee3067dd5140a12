// Page script of the app's card and article pages: taps are handed to the Android object that
// the page's fragment registered.
$(function () {
    $(document).on('click', '.card[data-type]', function () {
        var card = $(this), type = card.attr('data-type'), id = card.attr('id');
        if (type === 'youtube') {
            Android.ViewYouTubeVideo(id, card.attr('data-youtube'));
        } else if (type === 'event') {
            Android.AddToCalendar(id, JSON.stringify(eventinfo[id]));
        } else if (type === 'article' || type === 'collection' || type === 'link') {
            Android.ViewCMSAsset(id);
        }
    });

    function runSearch() {
        Android.RunSearch($('#search-field').val());
        return false;
    }
    $(document).on('click', '#search-run', runSearch);
    $(document).on('keypress', '#search-field', function (e) {
        if (e.which === 13) {
            return runSearch();
        }
    });

    $(document).on('click', '.save-for-later', function () {
        Android.ToggleSaveForLater();
        $(this).find('.saved, .not-saved').toggle();
    });
});
