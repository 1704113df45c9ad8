package br.com.ea2.captool;

public final class R {
    private R() {}

    public static final class color {
        public static int amarelo = 2131034139;
        public static int marca = 2131034643;
        public static int verde = 2131034887;
        public static int vermelho = 2131034888;
        private color() {}
    }

    public static final class drawable {
        public static int ic_captool_frente = 2131165325;
        private drawable() {}
    }

    public static final class id {
        public static int abrirTelaCheia = 2131230734;
        public static int appsContainer = 2131230795;
        public static int badge = 2131230803;
        public static int barraSelecao = 2131230804;
        public static int btnAcessibilidade = 2131230812;
        public static int btnAtualizar = 2131230813;
        public static int btnBateria = 2131230814;
        public static int btnCategorizarLote = 2131230815;
        public static int btnCentralizar = 2131230816;
        public static int btnEntrar = 2131230817;
        public static int btnEnviarTudo = 2131230818;
        public static int btnEsqueci = 2131230819;
        public static int btnExcluirLote = 2131230820;
        public static int btnFecharSelecao = 2131230821;
        public static int btnInverter = 2131230822;
        public static int btnLimpar = 2131230823;
        public static int btnLocalizacao = 2131230824;
        public static int btnNotificacoes = 2131230825;
        public static int btnSair = 2131230826;
        public static int btnSalvar = 2131230827;
        public static int btnSelTodos = 2131230828;
        public static int calib = 2131230830;
        public static int campos = 2131230831;
        public static int capturaApps = 2131230833;
        public static int capturaAppsScroll = 2131230834;
        public static int cardCaptura = 2131230835;
        public static int cardFila = 2131230836;
        public static int categoria = 2131230837;
        public static int categoriaLayout = 2131230838;
        public static int categoriaSugestao = 2131230839;
        public static int categoriaSugestaoLayout = 2131230840;
        public static int chip99 = 2131230850;
        public static int chipApp = 2131230851;
        public static int chipTodos = 2131230852;
        public static int chipUber = 2131230853;
        public static int chkEnvioAuto = 2131230854;
        public static int chkLembrar = 2131230855;
        public static int descartar = 2131230882;
        public static int dica = 2131230889;
        public static int edtEmail = 2131230909;
        public static int edtSenha = 2131230910;
        public static int edtServidor = 2131230911;
        public static int filtro = 2131230927;
        public static int icone = 2131230954;
        public static int imagem = 2131230959;
        public static int liga = 2131230973;
        public static int lista = 2131230979;
        public static int menu_atualizar = 2131231005;
        public static int menu_calibracao = 2131231006;
        public static int menu_config = 2131231007;
        public static int menu_enviar = 2131231008;
        public static int menu_mapa = 2131231009;
        public static int menu_ofertas = 2131231010;
        public static int menu_resumo = 2131231011;
        public static int menu_sair = 2131231012;
        public static int nome = 2131231056;
        public static int nota = 2131231059;
        public static int observacao = 2131231063;
        public static int print = 2131231097;
        public static int quando = 2131231100;
        public static int resumo = 2131231105;
        public static int rotulo = 2131231111;
        public static int scrollConfig = 2131231120;
        public static int selecao = 2131231135;
        public static int semPrint = 2131231139;
        public static int sldEnvioIntervalo = 2131231146;
        public static int sldOpacidade = 2131231147;
        public static int sldTamanho = 2131231148;
        public static int swBoot = 2131231175;
        public static int swBotao = 2131231176;
        public static int swCalibracao = 2131231177;
        public static int swOverlay = 2131231178;
        public static int swTravar = 2131231179;
        public static int textoBruto = 2131231210;
        public static int thumb = 2131231211;
        public static int titulo = 2131231216;
        public static int tituloApps = 2131231217;
        public static int txtDicaMenu = 2131231233;
        public static int txtEnvioIntervalo = 2131231234;
        public static int txtFila = 2131231235;
        public static int txtFilaSub = 2131231236;
        public static int txtFuso = 2131231237;
        public static int txtGeo = 2131231238;
        public static int txtIdent = 2131231239;
        public static int txtSaudacao = 2131231240;
        public static int txtSelecao = 2131231241;
        public static int txtStatusCaptura = 2131231242;
        public static int txtVersao = 2131231243;
        public static int vCorrigir = 2131231249;
        public static int vDescartar = 2131231250;
        public static int vOk = 2131231251;
        public static int valor = 2131231252;
        public static int vazio = 2131231253;
        public static int veredito = 2131231254;
        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_menu = 2131427358;
        public static int activity_oferta_detalhe = 2131427359;
        public static int activity_ofertas = 2131427360;
        public static int activity_visualizador = 2131427361;
        public static int item_app_monitorado = 2131427380;
        public static int item_campo_revisao = 2131427381;
        public static int item_captura_app = 2131427382;
        public static int item_oferta = 2131427383;
        private layout() {}
    }

    public static final class menu {
        public static int menu_capturas = 2131558400;
        public static int menu_principal = 2131558401;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        private mipmap() {}
    }

    public static final class string {
        public static int acessibilidade_descricao = 2131755035;
        public static int acessibilidade_nome = 2131755036;
        public static int app_name = 2131755038;
        public static int consentimento_aceito = 2131755057;
        public static int consentimento_recusa = 2131755058;
        public static int consentimento_texto = 2131755059;
        public static int consentimento_titulo = 2131755060;
        private string() {}
    }

    public static final class style {
        public static int Theme_CapTool = 2131821089;
        private style() {}
    }

    public static final class xml {
        public static int acessibilidade_config = 2131951616;
        public static int caminhos_arquivos = 2131951617;
        private xml() {}
    }
}
