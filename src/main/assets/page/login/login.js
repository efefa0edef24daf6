(function () {
    var form = document.querySelector('input[name="userName"]').form;
    form.addEventListener('submit', function () {
        AndroidWebView.saveAndEncrypt(form.userName.value, form.password.value);
    });
    window.unlockFormLogin = function (userName, password) {
        form.userName.value = userName;
        form.password.value = password;
        form.submit();
    };
})();
