/*
 * Builds one reusable MIDP Form that serves as the game's text-entry screen: mail, area and
 * whisper chat, login, registration, nicknames, friends, guilds, guild bids, password change and
 * recovery, referrals, and server-defined menus. show picks a form by mode, clears what the
 * previous use left behind and builds the new items and commands. The same mode then selects the
 * branch in commandAction that checks the input, shows any problem on the ticker and sends a
 * GameLauncher request or session message. Many fields are static, so builders, the command
 * handler and outside setters such as setAuctionInfo and insertChatText share them. The last open
 * form controls them until it is rebuilt.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import start.StartGame;

public final class InputForm extends Form implements CommandListener, ItemStateListener {
   /**
    * Selects both the layout built by show and the branch commandAction runs; openMailForm and
    * openWhisperForm do not set it, so they rely on an earlier show call having left mode at 0 or
    * 9.
    */
   private byte mode;
   /**
    * Mirrors every command added through the overridden addCommand, because a Form cannot list its
    * own commands; clearCommands walks this list to strip the form before it is reused.
    */
   private ObjectList commandList;
   /**
    * The only instance, created on the first show call and reused for every mode after that.
    */
   private static InputForm instance;
   /**
    * Captured once in the static initializer; its popPanel and pushPanel calls close this form or
    * stack pickers above it.
    */
   private static GameCanvas screen;
   /**
    * Recipient text of the mail being written; the mail branch compares it with "GM" to pick a
    * direct request instead of the preview screen.
    */
   private static String recipientName;
   /**
    * Set when a password change has been sent; while true, handlePasswordForm ignores OK so a
    * second change cannot be sent on top of the first.
    */
   public static boolean passwordBusy;
   /**
    * Time of the last whisper, and also of the last channel message sent with code 3; both paths
    * share this 15-second window.
    */
   private static long lastWhisperTime;
   /**
    * Time of the last channel message sent with code 0, which has its own 15-second window.
    */
   private static long lastChatTime;
   /**
    * Menu description used by modes -1 and 23: steps give the form items in order and transitions
    * give the commands, indexed by command priority.
    */
   public static TaskData menuData;
   /**
    * For mode 23, element 1 holds the 1-based form position of the card-type group as a decimal
    * string and element 2 holds its label.
    */
   public static String[] menuTitles;
   /**
    * For mode 23, element 1 holds the 1-based form position of the money-type group as a decimal
    * string and element 2 holds its label.
    */
   public static String[] menuLabels;
   /**
    * Choices of the card-type group in mode 23; the selected index also selects the entry of
    * menuValues to list.
    */
   public static String[] menuOptions;
   /**
    * One entry per card type, each a comma-separated list that refreshSubItems turns into the
    * money-type choices.
    */
   public static String[] menuValues;
   /**
    * Recipient used by the mail branch; in the named-recipient layout it is checked but never
    * appended to the form.
    */
   private TextField recipientField;
   private TextField senderNameField;
   private TextField mailBodyField;
   private Command okCommand;
   private Command cancelCommand;
   private Ticker ticker;
   /**
    * Search subject text inserted into the title and labels of the search form.
    */
   private String searchType;
   private TextField searchNameField;
   private String[] searchLevels;
   private String[] searchQualities;
   private ChoiceGroup levelGroup;
   private ChoiceGroup qualityGroup;
   /**
    * Shared single-line input for the nickname, friend, guild, bid and announcement modes;
    * commandAction reads it back with the mode that created it.
    */
   private static TextField inputField;
   /**
    * Id of the item attached to a chat message; -1 together with chatItemSlot -1 means nothing is
    * attached.
    */
   public static long chatItemId;
   /**
    * Slot of the chat attachment; a value of 0 or more makes the chat request carry chatItemId and
    * chatItemExtra after it.
    */
   public static byte chatItemSlot;
   public static String chatItemExtra;
   /**
    * Chat text field of the channel or whisper form; insertChatText writes into it, and
    * resetChatState sets it to null when the chat form closes.
    */
   private static TextField chatField;
   /**
    * Remembered index of the chat channel group, restored when the channel form is built again and
    * saved on send or cancel.
    */
   private static int channelSelection;
   private Command sendCommand;
   private Command addItemCommand;
   private Command addEmoticonCommand;
   private Command removeItemCommand;
   private Command addPetCommand;
   /**
    * Shows the attached item in the chat forms and the last bid in the auction form; whichever
    * form was built last owns it.
    */
   public static StringItem infoItem;
   /**
    * Channel code for the current send, looked up from channelCodes by the selected channel index;
    * resetChatState sets it to -1.
    */
   private static byte chatChannel;
   /**
    * Caret position saved when the emoticon picker opens, so insertChatText can insert at the
    * place the user left.
    */
   private static int caretPosition;
   private ChoiceGroup blockChannelGroup;
   private static String[] channelNames;
   private static String[] blockChannelNames;
   /**
    * Maps the channel group index to the code put in the chat request: index 0 becomes 0, 1
    * becomes 3, 2 becomes 1, 3 becomes 5.
    */
   private byte[] channelCodes;
   private static ChoiceGroup channelGroup;
   private String inputTitle;
   /**
    * Account name and password from the last login; they prefill the login and change-password
    * forms.
    */
   public static String accountName;
   public static String accountPassword;
   public static String loginAccount;
   public static String newPassword;
   private TextField loginAccountField;
   private TextField loginPasswordField;
   public static boolean unusedFlag;
   private TextField registerNameField;
   private TextField oldPasswordField;
   private TextField newPasswordField;
   private TextField accountField;
   /**
    * Shared choice list for the recovery and set-question forms; the selected index is sent
    * instead of the text.
    */
   private static String[] securityQuestions;
   private static ChoiceGroup questionGroup;
   private int questionIndex;
   private long whisperTargetId;
   private TextField recoveryPasswordField;
   private TextField recoveryAnswerField;
   /**
    * Set after a recovery request goes out; while true the recovery branch ignores every command,
    * cancel included, until something sets it false again.
    */
   public static boolean recoverySent;
   private ChoiceGroup cardTypeGroup;
   private ChoiceGroup moneyTypeGroup;
   /**
    * Text that show appends under the guild-name form in mode 14; both branches of that mode reset
    * it to "".
    */
   private static String guildNameText;
   private static ChoiceGroup guildCreateGroup;
   private String[] guildStanceOptions;
   private static StringItem auctionStatusItem;
   /**
    * Highest earlier bid and lowest allowed bid for mode 16, filled by setAuctionInfo and reset to
    * 0 when the bid form closes.
    */
   private static int auctionLastBid;
   private static int auctionMinBid;

   /**
    * Resets the shared form and fills it for newMode; clearing items, commands, ticker and title
    * first keeps leftovers of the last mode off the new screen, and unknown modes, 0 and 9
    * included, leave it empty.
    */
   public static InputForm show(byte newMode) {
      if(instance == null) {
         instance = new InputForm();
      }

      // Builders below write to form fields, so the instance must exist before any of them runs.
      InputForm form = instance;
      form.deleteAll();
      form.clearCommands();
      form.setTicker((Ticker)null);
      form.setTitle("");
      form.mode = newMode;
      switch(form.mode) {
      case -1:
         form.buildCustomFormPlain();
         break;
      case 1:
         form.buildSearchForm("arma");
         break;
      case 2:
         form.buildSearchForm("equipamento");
         break;
      case 3:
         form.buildSearchForm("magic Pet");
         break;
      case 4:
         form.buildChannelForm();
         break;
      case 5:
         form.buildNameForm("Por favor insira um apelido:", (byte)1);
         break;
      case 7:
         form.setTitle("entre para o jogo");
         // TextField constraint 0 accepts any text; 65536 is the password flag, so the second
         // field shows masked input.
         form.loginAccountField = new TextField("Por favor insira conta:", accountName, 16, 0);
         form.loginPasswordField = new TextField("Digite a senha:", accountPassword, 14, 65536);
         form.append(form.loginAccountField);
         form.append(form.loginPasswordField);
         // Command type 4 is OK and type 3 is CANCEL; commandAction tells them apart by object
         // identity, so new objects are made each time.
         form.okCommand = new Command("determinar", 4, 1);
         form.cancelCommand = new Command("voltar", 3, 2);
         form.addCommand(form.cancelCommand);
         form.addCommand(form.okCommand);
         form.setCommandListener(form);
         break;
      case 8:
         form.setTitle("registrar");
         // The registration name field starts with the text already held by the registration form,
         // so going back and forth keeps the entry.
         form.registerNameField = new TextField("Nome de usu\u00e1rio (4-16 letras ou n\u00fameros):", RegisterAccountForm.getInstance().getInputText(), 16, 0);
         form.append(form.registerNameField);
         form.okCommand = new Command("determinar", 4, 1);
         form.cancelCommand = new Command("voltar", 3, 2);
         form.addCommand(form.cancelCommand);
         form.addCommand(form.okCommand);
         form.setCommandListener(form);
         break;
      case 10:
         form.buildFriendForm("amigo", "Por favor insira um apelido:", (short)18);
         break;
      case 12:
         form.buildChangePasswordForm(false);
         break;
      case 13:
         form.setTitle("recuperar Senha");
         // Asks for the account to recover; the selected question index and the answer go in the
         // same message.
         form.recoveryPasswordField = new TextField("Por favor, digite uma senha para voltar a conta:", "", 16, 0);
         questionGroup = new ChoiceGroup("Por favor, selecione o problema de recupera\u00e7\u00e3o de senha:", 4, securityQuestions, null);
         form.recoveryAnswerField = new TextField("Por favor insira a resposta para a pergunta:", "", 40, 0);
         form.append(form.recoveryPasswordField);
         form.append(questionGroup);
         form.append(form.recoveryAnswerField);
         form.okCommand = new Command("determinar", 4, 1);
         form.cancelCommand = new Command("voltar", 3, 2);
         form.addCommand(form.cancelCommand);
         form.addCommand(form.okCommand);
         form.setCommandListener(form);
         break;
      case 14:
         form.buildFriendForm("criar guildas", "Por favor insira o nome da associa\u00e7\u00e3o:", (short)18);
         // Appends guildNameText as a plain string item under the name field; setGuildName must
         // run before show(14) for it to appear.
         form.append(guildNameText);
         break;
      case 15:
         form.setTitle("iniciativa de criar");
         // Type 4 makes a pop-up choice, one of the three stances, whose index is sent as a byte.
         inputField = new TextField("Digite o nome da associa\u00e7\u00e3o", "", 36, 0);
         guildCreateGroup = new ChoiceGroup("", 4, form.guildStanceOptions, null);
         form.okCommand = new Command("determinar", 8, 1);
         form.cancelCommand = new Command("voltar", 2, 0);
         form.append(inputField);
         form.append("Por favor insira um 2-12 de Ingl\u00eas ou 2-6 personagens!");
         form.append(guildCreateGroup);
         form.addCommand(form.cancelCommand);
         form.addCommand(form.okCommand);
         form.setCommandListener(form);
         break;
      case 16:
         form.setTitle("Gr\u00eamio guerra Registo tiro escuro");
         // infoItem and auctionStatusItem are created only here, so setAuctionInfo must not run
         // before show(16) has built them.
         infoItem = new StringItem("Seu lance \u00faltimo leil\u00e3o:", "");
         auctionStatusItem = new StringItem("Escuras atira edital:", "");
         // Constraint 2 allows only numeric input, and commandAction still parses it and reports
         // failures.
         inputField = new TextField("Digite seu pre\u00e7o de leil\u00e3o:", "", 20, 2);
         form.okCommand = new Command("determinar", 8, 1);
         form.cancelCommand = new Command("voltar", 2, 0);
         form.append(inputField);
         form.append(infoItem);
         form.append(auctionStatusItem);
         form.addCommand(form.okCommand);
         form.addCommand(form.cancelCommand);
         form.setCommandListener(form);
         break;
      case 17:
         form.setTitle("Defina o protegido por senha");
         questionGroup = new ChoiceGroup("Por favor, selecione o problema de recupera\u00e7\u00e3o de senha:", 4, securityQuestions, null);
         form.accountField = new TextField("Por favor insira a resposta para a quest\u00e3o (20 caracteres ou letras, n\u00fameros ou menos):", "", 40, 0);
         form.append(questionGroup);
         form.append(form.accountField);
         form.okCommand = new Command("determinar", 4, 1);
         form.cancelCommand = new Command("voltar", 3, 2);
         form.addCommand(form.cancelCommand);
         form.addCommand(form.okCommand);
         form.setCommandListener(form);
         break;
      case 18:
         form.setTitle("an\u00fancio escrito");
         // Holds up to 360 characters, while commandAction limits the trimmed text to a display
         // length of 240.
         inputField = new TextField("", "", 360, 0);
         form.okCommand = new Command("confirme Editar", 1, 1);
         form.cancelCommand = new Command("cancelar", 2, 2);
         form.append(inputField);
         form.append("Boletim inserir um m\u00e1ximo de 120 caracteres ou 240 d\u00edgitos, letras do alfabeto.");
         form.addCommand(form.okCommand);
         form.addCommand(form.cancelCommand);
         form.setCommandListener(form);
         break;
      case 19:
         form.setTitle("Pr\u00eamios recomendado");
         // Numeric field capped at 11 characters; since commandAction also needs at least 11, only
         // exactly 11 digits pass.
         form.registerNameField = new TextField("Amigos sucesso recomendados para jogar o jogo, voc\u00ea pode obter receitas de comiss\u00f5es amigos consumidor! Por favor, introduza o n\u00famero de telefone da pessoa \u00e9 recomendado:", "", 11, 2);
         form.okCommand = new Command("determinar", 4, 1);
         form.cancelCommand = new Command("voltar", 3, 2);
         form.append(form.registerNameField);
         form.addCommand(form.okCommand);
         form.addCommand(form.cancelCommand);
         form.setCommandListener(form);
         break;
      case 20:
         form.buildChangePasswordForm(true);
         break;
      case 21:
         form.buildNameForm("Por favor insira um nome novo animal de estima\u00e7\u00e3o:", (byte)2);
         break;
      case 23:
         form.buildCustomForm();
         break;
      default:
         break;
      }

      return instance;
   }

   /**
    * Sets up the per-instance defaults once; show never reruns it, so later modes keep
    * channelCodes, stance options and the command list.
    */
   private InputForm() {
      super("");
      this.searchNameField = null;
      this.searchLevels = new String[0];
      this.searchQualities = new String[0];
      this.levelGroup = null;
      this.qualityGroup = null;
      this.blockChannelGroup = null;
      this.channelCodes = new byte[]{(byte)0, (byte)3, (byte)1, (byte)5};
      this.guildStanceOptions = new String[]{"\u00e9 neutro", "definir Liga", "definir hostil"};
      this.commandList = new ObjectList();
      this.ticker = new Ticker("");
   }

   /**
    * Runs the handler of the current mode; every check failure shows a ticker message and returns
    * while the form stays open for another try.
    */
   public final void commandAction(Command command, Displayable displayable) {
      switch(this.mode) {
      case -1:
         // Mode -1 maps the command back to its transition through its priority:
         // buildCustomFormPlain gave command i priority i, so pressing the third command reads
         // transitions[2].
         if(menuData != null) {
            ItemData transition;
            // A transition that is not enabled closes this form first, and its action still runs
            // after the pop.
            if(!(transition = menuData.transitions[command.getPriority()]).enabled) {
               screen.popPanel();
            }

            switch(transition.type) {
            // Type 2 gathers one name and value pair per step; the plain form appended one item
            // per step, so step i is form item i.
            case 2:
               ObjectList pairs = new ObjectList();

               for(int i = 0; i < menuData.steps.length; ++i) {
                  EntryData entry = menuData.steps[i];
                  StringPair pair = null;
                  switch(entry.kind) {
                  // Kind 6 is a choice group, 7 a date field, 8 a text field; a kind 9 label takes
                  // a form slot but adds no pair.
                  case 6:
                     ChoiceGroup group = (ChoiceGroup)this.get(i);
                     pair = new StringPair(entry.name, group.getString(group.getSelectedIndex()));
                     break;
                  case 7:
                     pair = new StringPair(entry.name, ((DateField)this.get(i)).getDate().toString());
                     break;
                  case 8:
                     pair = new StringPair(entry.name, ((TextField)this.get(i)).getString());
                     break;
                  default:
                     break;
                  }

                  if(pair != null) {
                     pairs.add(pair);
                  }
               }

               // A request goes out only if at least one step produced a value.
               if(pairs.size() > 0) {
                  StringPair[] values = new StringPair[pairs.size()];
                  pairs.copyInto(values);
                  StartGame.getScreen().sendRequest(transition.level, transition.rarity, transition.price, transition.count, transition.maxCount, values);
                  return;
               }
               break;
            default:
               // Any other transition type goes to GameCanvas.handleCommand wrapped in an
               // ItemData2 of kind -388 with the transition as its effect.
               ItemData2 request;
               (request = new ItemData2()).kind = -388;
               request.effect = transition;
               GameCanvas.handleCommand(request, null);
               break;
            }
         }
         return;
      case 0:
         // The mail checks run in order: recipient, title, body, not to self, then lengths, and
         // only the first failure is shown.
         if(displayable == this) {
            if(command.equals(this.okCommand)) {
               if(this.recipientField == null || this.recipientField.getString().trim().equals("")) {
                  this.showTicker("O destinat\u00e1rio n\u00e3o pode estar vazio!");
                  return;
               }

               if(this.senderNameField.getString().trim().equals("")) {
                  this.showTicker("Insira um t\u00edtulo n\u00e3o pode estar vazio! Por favor volte a entrar!");
                  return;
               }

               if(this.mailBodyField.getString().trim().equals("")) {
                  this.showTicker("Digite o texto n\u00e3o pode estar vazio! Por favor volte a entrar!");
                  return;
               }

               // Sending to the name held in GameState.statusMessage is refused.
               if(GameState.statusMessage.equals(this.recipientField.getString())) {
                  this.showTicker("N\u00e3o-mail para voc\u00ea mesmo!");
                  return;
               }

               // Title limit is a display length of 20 and body limit 120, both measured on
               // trimmed text.
               if(UiDrawUtil.displayLength(this.senderNameField.getString().trim()) > 20) {
                  this.showTicker("Voc\u00ea entra os cabe\u00e7alhos das mensagens n\u00e3o pode ser mais do que 10 ou 20 caracteres!");
                  return;
               }

               if(UiDrawUtil.displayLength(this.mailBodyField.getString().trim()) > 120) {
                  this.showTicker("Voc\u00ea para inserir o conte\u00fado de e-mail n\u00e3o pode ser mais do que 60 caracteres ou 120 caracteres!");
                  return;
               }

               // Mail to "GM" skips the preview: recipient, title and body go into request 7205
               // followed by the ints -3 and 0, and the form closes.
               if(recipientName.equals("GM")) {
                  GameLauncher request;
                  (request = new GameLauncher(7205, 7205)).setText(recipientName);
                  request.setText(this.senderNameField.getString().trim());
                  request.setText(this.mailBodyField.getString().trim());
                  request.setInt(-3);
                  request.setInt(0);
                  request.start();
                  screen.popPanel();
                  return;
               }

               // Other mail is stored on WorldScreen.objectPool and a MailScreen preview of its
               // toSendText is pushed above this form, which stays below it.
               this.setTicker((Ticker)null);
               WorldScreen.objectPool.recipient = this.recipientField.getString();
               WorldScreen.objectPool.password = this.senderNameField.getString().trim();
               WorldScreen.objectPool.ownerName = this.mailBodyField.getString().trim();
               MailScreen mailScreen;
               (mailScreen = new MailScreen()).showText("Escreva mensagens", WorldScreen.objectPool.toSendText());
               mailScreen.setMode((byte)9);
               mailScreen.setCentered(false);
               GameCanvas.getInstance().pushPanel(mailScreen);
               return;
            }

            if(command.equals(this.cancelCommand)) {
               GameCanvas.getInstance().popPanel();
            }
         }
         return;
      case 1:
      case 2:
      case 3:
         // Search modes only compare the command with okCommand and cancelCommand and return.
         if(((Object)displayable).equals(this) && !command.equals(this.okCommand)) {
            command.equals(this.cancelCommand);
         }
         return;
      case 4:
         // All of the channel chat handling is inside one try block, so a failure in it is dropped
         // and the form stays as it was.
         try {
            if(command == this.sendCommand) {
               // Block-channel checkboxes are saved before any check, so a send that fails later
               // still applies the blocking changes.
               this.saveChannelFlags();
               chatChannel = this.channelCodes[channelGroup.getSelectedIndex()];
               // Each channel index is refused if its own block bit is set in stateCode: index 0
               // bit 2, 1 bit 4, 2 bit 8, 3 bit 1.
               if(channelGroup.getSelectedIndex() == 0 && (GameState.stateCode & 2) == 2) {
                  this.showTicker("Voc\u00ea protegeu o bate-papo \u00e1rea n\u00e3o pode ser enviada!");
                  return;
               }

               if(channelGroup.getSelectedIndex() == 1 && (GameState.stateCode & 4) == 4) {
                  this.showTicker("Voc\u00ea blindado chat da guilda n\u00e3o pode ser enviada!");
                  return;
               }

               if(channelGroup.getSelectedIndex() == 2 && (GameState.stateCode & 8) == 8) {
                  this.showTicker("Voc\u00ea tem que proteger a equipe chat, n\u00e3o pode enviar!");
                  return;
               }

               if(channelGroup.getSelectedIndex() == 3 && (GameState.stateCode & 1) == 1) {
                  this.showTicker("Voc\u00ea ter protegido o chat mundo, n\u00e3o pode enviar!");
                  return;
               }

               // Checks per channel code: 1 needs pendingRefresh, 3 needs a nonzero
               // GameState.currentTab, 5 needs the backpack to hold enchant item 28.
               switch(chatChannel) {
               case 1:
                  if(!GameState.getInstance().pendingRefresh) {
                     this.showTicker("Voc\u00ea ainda n\u00e3o se juntou \u00e0 equipe n\u00e3o pode usar o canal de equipa!");
                     return;
                  }
                  break;
               case 3:
                  if(GameState.currentTab == 0) {
                     this.showTicker("Voc\u00ea n\u00e3o aderiram \u00e0 associa\u00e7\u00e3o, n\u00e3o pode usar a guilda!");
                     return;
                  }
                  break;
               case 5:
                  if(!ItemPanel.hasEnchantItem(28)) {
                     this.showTicker("Desculpe! Voc\u00ea n\u00e3o \"falante propaganda ', por favor, v\u00e1 at\u00e9 a loja para comprar sistema e depois falar.");
                     return;
                  }
                  break;
               default:
                  break;
               }

               String text;
               // Empty text is allowed only when an item is attached, that is when chatItemId is 0
               // or more.
               if((text = chatField.getString().trim()).equals("") && chatItemId < 0L) {
                  this.showTicker("Digite o conte\u00fado da conversa n\u00e3o pode estar vazio!");
                  return;
               }

               if(UiDrawUtil.displayLength(text) > 120) {
                  this.showTicker("Digite o conte\u00fado da conversa n\u00e3o pode exceder 60 caracteres ou 120 caracteres!");
                  return;
               }

               // Codes 0 and 3 each have a 15-second wait; sending at 20000 ms after a send at
               // 10000 ms is refused because 10000 is below 15000.
               long now = System.currentTimeMillis();
               if(chatChannel == 0) {
                  if(now - lastChatTime < 15000L) {
                     this.showTicker("O intervalo de voz n\u00e3o pode ser inferior a 15 segundos");
                     return;
                  }

                  lastChatTime = now;
               } else if(chatChannel == 3) {
                  if(now - lastWhisperTime < 15000L) {
                     this.showTicker("O intervalo de voz n\u00e3o pode ser inferior a 15 segundos");
                     return;
                  }

                  lastWhisperTime = now;
               }

               // Request 7301 carries channel code, attachment slot, id and extra only when the
               // slot is 0 or more, then the text.
               GameLauncher request;
               (request = new GameLauncher(7301)).setByte(chatChannel);
               request.setByte(chatItemSlot);
               if(chatItemSlot >= 0) {
                  request.setLong(chatItemId);
                  request.setText(chatItemExtra);
               }

               request.setText(text);
               request.start();
               // Reset before closing: the attachment is cleared and chatField set to null, the
               // channel index kept, and channelGroup cleared so a later send cannot reuse it.
               this.resetChatState();
               channelSelection = channelGroup.getSelectedIndex();
               channelGroup = null;
               screen.popPanel();
            } else if(command == this.addItemCommand) {
               // Item attachment opens attach menu 3 only if GameState lists any items; otherwise
               // any earlier attachment is dropped.
               if(GameState.getInstance().allItems.size() > 0) {
                  this.setTicker((Ticker)null);
                  GameCanvas.getInstance().openAttachMenu((byte)3);
               } else {
                  chatItemSlot = -1;
                  chatItemId = -1L;
                  this.showTicker("Sua mochila n\u00e3o cont\u00e9m quaisquer itens, voc\u00ea n\u00e3o pode adicionar itens de informa\u00e7\u00e3o!");
               }
            } else if(command == this.addEmoticonCommand) {
               // A display length above 117 leaves too little room under the 120 limit for an
               // emoticon, so the picker is not opened.
               if(UiDrawUtil.displayLength(chatField.getString().trim()) > 117) {
                  this.showTicker("O car\u00e1ter \u00e9 completo, n\u00e3o add");
               } else {
                  this.setTicker((Ticker)null);
                  screen.pushPanel(new EmoticonPicker());
                  // The caret is saved right after the picker is pushed; insertChatText inserts
                  // the chosen emoticon at this position.
                  caretPosition = chatField.getCaretPosition();
               }
            } else if(command == this.removeItemCommand) {
               // Dropping the Ticker object makes the next showTicker create a fresh one.
               this.ticker = null;
               this.setTicker((Ticker)null);
               chatItemSlot = -1;
               chatItemId = -1L;
               infoItem.setText("?\n");
            } else if(command == this.cancelCommand) {
               // Cancel also saves the block-channel checkboxes and the channel index before
               // closing.
               this.saveChannelFlags();
               this.resetChatState();
               channelSelection = channelGroup.getSelectedIndex();
               channelGroup = null;
               screen.popPanel();
            } else {
               if(command != this.addPetCommand) {
                  return;
               }

               // Pet attachment uses attach menu 20 and needs at least one entry in
               // GameState.effectItems.
               if(GameState.getInstance().effectItems.size() <= 0) {
                  chatItemSlot = -1;
                  chatItemId = -1L;
                  this.showTicker("Sua mochila n\u00e3o cont\u00e9m qualquer animal de estima\u00e7\u00e3o magia adicional!");
                  return;
               }

               this.setTicker((Ticker)null);
               GameCanvas.getInstance().openAttachMenu((byte)20);
            }
         } catch (Exception e) {
         }
         return;
      case 5:
         // Mode 5 submits a nickname through handleNameSubmit with kind 1.
         this.handleNameSubmit(command, (byte)1);
         return;
      case 7:
         if(command == this.okCommand) {
            // Both fields must be non-empty as typed; they are not trimmed, so a space counts as
            // input.
            if(!this.loginAccountField.getString().equals("") && !this.loginPasswordField.getString().equals("")) {
               // Login clears both Settings flags and stores the entered credentials before moving
               // on to server selection.
               Settings.hasPendingInput = false;
               Settings.isPaused = false;
               accountName = this.loginAccountField.getString();
               accountPassword = this.loginPasswordField.getString();
               ConnectScreen.openServerSelect();
               return;
            }

            this.showTicker("Voc\u00ea digita o n\u00famero da conta ou a senha n\u00e3o pode estar vazio, por favor volte a entrar!");
            return;
         }

         if(command == this.cancelCommand) {
            GameCanvas.getInstance().popPanel();
         }
         return;
      case 8:
         if(command == this.okCommand) {
            if(this.registerNameField.getString().equals("")) {
               this.showTicker("Voc\u00ea entra na conta n\u00e3o pode estar vazio! Por favor volte a entrar!");
               return;
            }

            // Length must be 4 to 16 by display length on the trimmed name; an empty field was
            // rejected just before with its own message.
            if(UiDrawUtil.displayLength(this.registerNameField.getString().trim()) < 4) {
               this.showTicker("A conta n\u00e3o cumprir os requisitos de comprimento (4-16 Ingl\u00eas ou digital), por favor volte a entrar!");
               return;
            }

            if(UiDrawUtil.displayLength(this.registerNameField.getString().trim()) > 16) {
               this.showTicker("A conta n\u00e3o cumprir os requisitos de comprimento (4-16 Ingl\u00eas ou digital), por favor volte a entrar!");
               return;
            }

            // Only ASCII digits and letters pass; the check runs on the untrimmed text, so spaces
            // at either end fail here even though the length check trimmed them.
            char[] chars = this.registerNameField.getString().toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               char c;
               if(((c = chars[i]) < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                  this.showTicker("Conta s\u00f3 pode usar letras ou n\u00fameros");
                  return;
               }
            }

            // The stored name is trimmed and lower-cased, so "Abc12" is kept as "abc12" and the
            // form closes back to registration.
            RegisterAccountForm.getInstance().setInputText(this.registerNameField.getString().trim().toLowerCase());
            GameCanvas.getInstance().popPanel();
            return;
         }

         if(command == this.cancelCommand) {
            GameCanvas.getInstance().popPanel();
         }
         return;
      case 9:
         // Whisper sending is refused while bit 16 of stateCode is set, the bit saveChannelFlags
         // takes from the fifth checkbox.
         if(command == this.sendCommand) {
            String text = chatField.getString().trim();
            if((GameState.stateCode & 16) == 16) {
               this.showTicker("Voc\u00ea protegeu o bate-papo senha n\u00e3o pode ser enviada!");
               return;
            }

            if(text.equals("") && chatItemId < 0L) {
               this.showTicker("Digite o conte\u00fado n\u00e3o pode ser vazio, por favor volte a entrar!");
               return;
            }

            if(UiDrawUtil.displayLength(text) > 120) {
               this.showTicker("Digite o conte\u00fado da conversa n\u00e3o pode exceder 60 caracteres ou 120 caracteres!");
               return;
            }

            long now;
            // Whispers share lastWhisperTime with channel code 3, so either one starts the
            // 15-second wait for both.
            if((now = System.currentTimeMillis()) - lastWhisperTime < 15000L) {
               this.showTicker("O intervalo de voz n\u00e3o pode ser inferior a 15 segundos!");
               return;
            }

            lastWhisperTime = now;
            GameLauncher request;
            (request = new GameLauncher(7301)).setByte((byte)2);
            request.setLong(this.whisperTargetId);
            request.setByte(chatItemSlot);
            if(chatItemSlot >= 0) {
               request.setLong(chatItemId);
               request.setText(chatItemExtra);
            }

            request.setText(text);
            request.start();
            this.resetChatState();
            screen.popPanel();
            return;
         }

         if(command == this.addItemCommand) {
            if(GameState.getInstance().allItems.size() > 0) {
               GameCanvas.getInstance().openAttachMenu((byte)3);
               return;
            }

            this.showTicker("Sua mochila n\u00e3o cont\u00e9m quaisquer itens, voc\u00ea n\u00e3o pode adicionar itens de informa\u00e7\u00e3o!");
            return;
         }

         if(command == this.addEmoticonCommand) {
            // Unlike the channel form, this limit is measured on the untrimmed text.
            if(UiDrawUtil.displayLength(chatField.getString()) > 117) {
               this.showTicker("O car\u00e1ter \u00e9 completo, n\u00e3o add");
               return;
            }

            this.setTicker((Ticker)null);
            screen.pushPanel(new EmoticonPicker());
            caretPosition = chatField.getCaretPosition();
            return;
         }

         if(command == this.removeItemCommand) {
            chatItemSlot = -1;
            chatItemId = -1L;
            infoItem.setText("?\n");
            return;
         }

         if(command == this.cancelCommand) {
            this.resetChatState();
            screen.popPanel();
            return;
         }

         if(command == this.addPetCommand) {
            if(GameState.getInstance().effectItems.size() > 0) {
               GameCanvas.getInstance().openAttachMenu((byte)20);
               return;
            }

            this.showTicker("Sua mochila n\u00e3o cont\u00e9m qualquer animal de estima\u00e7\u00e3o magia adicional!");
         }
         return;
      case 10:
         if(command == this.okCommand) {
            // Friend names must be non-empty after trimming, not the player's own name, and at
            // most 12 by display length; request 2102 is sent and the form stays open.
            if(inputField.getString().trim().equals("") || inputField.getString().length() <= 0) {
               this.showTicker("Digite um apelido n\u00e3o pode estar vazio, por favor volte a entrar!");
               return;
            }

            String name = inputField.getString().trim();
            GameState.getInstance();
            if(name.equals(GameState.statusMessage)) {
               this.showTicker("Voc\u00ea n\u00e3o pode adicionar a si mesmo como um amigo, por favor volte a entrar!");
               return;
            }

            if(UiDrawUtil.displayLength(inputField.getString().trim()) > 12) {
               this.showTicker("Por favor insira um 2-12 de Ingl\u00eas ou 2-6 personagens!");
               return;
            }

            this.setTicker((Ticker)null);
            GameLauncher request;
            (request = new GameLauncher(2102, 2102)).setText(inputField.getString().trim());
            request.start();
            return;
         }

         if(command == this.cancelCommand) {
            screen.popPanel();
         }
         return;
      case 12:
         // Mode 12 and mode 20 share handlePasswordForm; only mode 20 has an account field.
         this.handlePasswordForm(command);
         return;
      case 13:
         // Once a recovery request is out, this branch ignores every command until recoverySent is
         // cleared.
         if(!recoverySent) {
            if(command.equals(this.okCommand)) {
               if(this.recoveryPasswordField.getString().equals("")) {
                  this.showTicker("Digite a conta n\u00e3o pode ser vazio, digite a resposta!");
                  return;
               }

               if(this.recoveryAnswerField.getString().equals("")) {
                  this.showTicker("A resposta n\u00e3o pode estar vazia, digite a resposta!");
                  return;
               }

               if(UiDrawUtil.displayLength(this.recoveryAnswerField.getString().trim()) > 40) {
                  this.showTicker("Al\u00e9m do limite de palavra, por favor volte a entrar!");
                  return;
               }

               // Question index, account and answer are written into a type 17 message in that
               // order and sent on the game loop session.
               this.questionIndex = questionGroup.getSelectedIndex();
               ServerSession session = StartGame.getGameLoop();
               String account = this.recoveryPasswordField.getString();
               int question = this.questionIndex;
               String answer = this.recoveryAnswerField.getString();
               OutputMessage message;
               (message = ConnectionThread.createMessageType1(17)).writeString(account);
               message.writeInt(question);
               message.writeString(answer);
               session.send(message);
               this.showTicker("Verificando os dados, por favor aguarde ...");
               recoverySent = true;
               return;
            }

            if(command.equals(this.cancelCommand)) {
               GameCanvas.getInstance().popPanel();
            }
         }
         return;
      case 14:
         if(command == this.okCommand) {
            // Guild names must be non-empty and at most 12 by display length; the pending
            // guildNameText is cleared before request 7402 is sent.
            if(inputField.getString().trim().equals("") || inputField.getString().length() <= 0) {
               this.showTicker("O nome de Associa\u00e7\u00e3o n\u00e3o pode ser vazio, devolva o modificado");
               return;
            }

            if(UiDrawUtil.displayLength(inputField.getString().trim()) > 12) {
               this.showTicker("Por favor insira um 2-12 de Ingl\u00eas ou 2-6 personagens!");
               return;
            }

            guildNameText = "";
            this.setTicker((Ticker)null);
            GameLauncher request;
            (request = new GameLauncher(7402, 7402)).setText(inputField.getString().trim());
            request.start();
            screen.popPanel();
            return;
         }

         if(command == this.cancelCommand) {
            guildNameText = "";
            screen.popPanel();
         }
         return;
      case 15:
         if(command == this.okCommand) {
            if(inputField.getString().trim().equals("") || inputField.getString().length() <= 0) {
               this.showTicker("O nome de Associa\u00e7\u00e3o n\u00e3o pode ser vazio, devolva o modificado");
               return;
            }

            if(UiDrawUtil.displayLength(inputField.getString().trim()) > 12) {
               this.showTicker("Por favor insira um 2-12 de Ingl\u00eas ou 2-6 personagens!");
               return;
            }

            this.setTicker((Ticker)null);
            GameLauncher request;
            (request = new GameLauncher(7420, 7420)).setByte((byte)0);
            request.setText(inputField.getString().trim());
            request.setByte((byte)guildCreateGroup.getSelectedIndex());
            request.start();
            screen.popPanel();
            return;
         }

         if(command == this.cancelCommand) {
            screen.popPanel();
         }
         return;
      case 16:
         if(command == this.okCommand) {
            try {
               int price;
               // A bid must reach auctionMinBid and beat auctionLastBid; with minimum 100 and last
               // bid 150, 120 is refused and 151 is sent.
               if((price = Integer.parseInt(inputField.getString().trim())) < auctionMinBid) {
                  this.showTicker(new StringBuffer().append("Voc\u00ea digita o pre\u00e7o n\u00e3o pode ser inferior a").append(auctionMinBid).toString());
                  return;
               }

               if(price <= auctionLastBid) {
                  this.showTicker("Lhe introduzir o pre\u00e7o n\u00e3o pode ser menor do que o pre\u00e7o da \u00faltima entrada");
                  return;
               }

               GameLauncher request;
               (request = new GameLauncher(7423)).setInt(price);
               request.start();
               // Both limits go back to 0 after a bid, so the next show(16) needs a new
               // setAuctionInfo call.
               auctionMinBid = 0;
               auctionLastBid = 0;
               screen.popPanel();
            } catch (NumberFormatException e) {
               this.showTicker("Voc\u00ea digita o pre\u00e7o n\u00e3o pode ser maior do que o saldo do armaz\u00e9m da guilda");
            }
            return;
         }

         if(command == this.cancelCommand) {
            screen.popPanel();
            auctionMinBid = 0;
            auctionLastBid = 0;
         }
         return;
      case 17:
         if(command == this.okCommand) {
            if(this.accountField.getString().equals("")) {
               this.showTicker("A resposta n\u00e3o pode estar vazia, digite a resposta!");
               return;
            }

            GameLauncher request;
            (request = new GameLauncher(1103, 2001)).setByte((byte)questionGroup.getSelectedIndex());
            request.setText(this.accountField.getString());
            request.start();
            screen.popPanel();
            return;
         }

         if(command == this.cancelCommand) {
            screen.popPanel();
         }
         return;
      case 18:
         if(command == this.okCommand) {
            // Announcement text must be non-empty and at most 240 by display length; request 7425
            // is sent and the form stays open.
            if(inputField.getString().trim().equals("") || inputField.getString().length() <= 0) {
               this.showTicker("Associa\u00e7\u00e3o do conte\u00fado de este an\u00fancio n\u00e3o pode ser vazio, por favor volte a entrar!");
               return;
            }

            if(UiDrawUtil.displayLength(inputField.getString().trim()) > 240) {
               this.showTicker("Exceder o limite superior do n\u00famero de palavras que voc\u00ea entra!");
               return;
            }

            GameLauncher request;
            (request = new GameLauncher(7425, 7425)).setText(inputField.getString().trim());
            request.start();
            return;
         }

         if(command == this.cancelCommand) {
            // Cancel sets the shared inputField to null before closing.
            inputField = null;
            GameCanvas.getInstance().popPanel();
         }
         return;
      case 19:
         String wrongNumber = "Voc\u00ea digita o n\u00famero de telefone errado, por favor volte a introduzir";
         if(command == this.okCommand) {
            // Referral checks run in turn: non-empty, at least 11 characters, then parsable by
            // Long.parseLong, so letters or signs fail.
            if(this.registerNameField.getString() == null || this.registerNameField.getString().equals("")) {
               this.showTicker("Digite o n\u00famero do telefone da pessoa a ser recomendada");
               return;
            }

            if(this.registerNameField.getString().length() < 11) {
               this.showTicker(wrongNumber);
               return;
            }

            try {
               Long.parseLong(this.registerNameField.getString());
            } catch (Exception e) {
               this.showTicker(wrongNumber);
               return;
            }

            // Three pairs are sent: ID with GameState.getServerTime, NAME with
            // GameState.statusMessage, NUM with the entered number.
            StringPair[] values;
            (values = new StringPair[3])[0] = new StringPair();
            values[0].name = "ID";
            StringPair idPair = values[0];
            GameState.getInstance();
            idPair.value = String.valueOf(GameState.getServerTime());
            values[1] = new StringPair();
            values[1].name = "NAME";
            values[1].value = GameState.statusMessage;
            values[2] = new StringPair();
            values[2].name = "NUM";
            values[2].value = this.registerNameField.getString();
            StartGame.getScreen().sendRequest((byte)1, (byte)3, 9, 1, 1, values);
            screen.popPanel();
            return;
         }

         if(command == this.cancelCommand) {
            screen.popPanel();
         }
         return;
      case 20:
         this.handlePasswordForm(command);
         return;
      case 21:
         this.handleNameSubmit(command, (byte)2);
         return;
      case 23:
         // Mode 23 is mode -1 with the card and money groups added: form indexes shift past them,
         // and their choices are sent as CARDTYPE and MONEYTYPE.
         if(menuData != null) {
            ItemData transition;
            switch((transition = menuData.transitions[command.getPriority()]).type) {
            case 2:
               ObjectList pairs = new ObjectList();

               for(int i = 0; i < menuData.steps.length; ++i) {
                  StringPair pair = null;
                  // form indexes shift past the two inserted choice groups
                  int itemIndex = i;
                  // With the card group at position 2 and the money group at 4, step 0 stays at
                  // index 0, step 1 moves to 2 and step 2 moves to 4.
                  if(i + 1 >= Integer.parseInt(menuTitles[1])) {
                     ++itemIndex;
                     if(itemIndex + 1 >= Integer.parseInt(menuLabels[1])) {
                        ++itemIndex;
                     }
                  }

                  EntryData entry;
                  switch((entry = menuData.steps[i]).kind) {
                  case 6:
                     ChoiceGroup group = (ChoiceGroup)this.get(itemIndex);
                     pair = new StringPair(entry.name, group.getString(group.getSelectedIndex()));
                     break;
                  case 7:
                     pair = new StringPair(entry.name, ((DateField)this.get(itemIndex)).getDate().toString());
                     break;
                  case 8:
                     pair = new StringPair(entry.name, ((TextField)this.get(itemIndex)).getString());
                     break;
                  default:
                     break;
                  }

                  if(pair != null) {
                     pairs.add(pair);
                  }
               }

               // Both extra pairs are always added, so a type 2 transition in this mode always
               // sends a request.
               pairs.add(new StringPair("CARDTYPE:", this.cardTypeGroup.getString(this.cardTypeGroup.getSelectedIndex())));
               pairs.add(new StringPair("MONEYTYPE:", this.moneyTypeGroup.getString(this.moneyTypeGroup.getSelectedIndex())));
               if(pairs.size() > 0) {
                  StringPair[] values = new StringPair[pairs.size()];
                  pairs.copyInto(values);
                  StartGame.getScreen().sendRequest(transition.level, transition.rarity, transition.price, transition.count, transition.maxCount, values);
               }
               break;
            default:
               ItemData2 request;
               (request = new ItemData2()).kind = -388;
               request.effect = transition;
               GameCanvas.handleCommand(request, null);
               break;
            }

            // A transition that is not enabled closes the form after its action and clears both
            // groups and all four menu arrays, so they must be set again before the next show(23).
            if(!transition.enabled) {
               screen.popPanel();
               this.cardTypeGroup = null;
               this.moneyTypeGroup = null;
               menuTitles = null;
               menuLabels = null;
               menuOptions = null;
               menuValues = null;
            }
         }
         return;
      default:
         break;
      }
   }

   /**
    * Records the command before the Form adds it, keeping commandList the same as the commands on
    * screen.
    */
   public final void addCommand(Command command) {
      this.commandList.add(command);
      super.addCommand(command);
   }

   /**
    * Removes from the list and the Form together so clearCommands never sees a stale entry.
    */
   public final void removeCommand(Command command) {
      this.commandList.remove(command);
      super.removeCommand(command);
   }

   /**
    * Walks from the end because removeCommand drops entries from commandList during the walk; an
    * empty list removes nothing.
    */
   private void clearCommands() {
      int index = this.commandList.size();

      while(--index >= 0) {
         this.removeCommand((Command)this.commandList.get(index));
      }

   }

   /**
    * Builds the mail form into the current form without clearing it; with a known recipient the
    * name is shown as plain text, with null an editable recipient field is added.
    */
   public final void openMailForm(String recipient) {
      if(recipient != null) {
         recipientName = recipient;
         WorldScreen.objectPool = new MailMessage();
         this.setTitle("escreveu pe\u00e7as");
         this.senderNameField = new TextField("Nome:", "", 20, 0);
         this.mailBodyField = new TextField("Senha:", "", 120, 0);
         this.okCommand = new Command("determinar", 4, 1);
         this.cancelCommand = new Command("voltar", 3, 2);
         // Recipient text is item 0, so item 1 is the title field that gets the focus below.
         this.append(new StringBuffer().append("destinat\u00e1rio:").append(recipientName).toString());
         this.append(this.senderNameField);
         this.append(this.mailBodyField);
         this.addCommand(this.okCommand);
         this.addCommand(this.cancelCommand);
         this.setCommandListener(this);
         // The recipient field exists only so the mail checks can read the name; it is never
         // appended here.
         this.recipientField = new TextField("destinat\u00e1rio:", recipient, 20, 0);

         try {
            // Any failure while moving the focus is dropped, leaving the default focus.
            if(this.size() > 0) {
               StartGame.display.setCurrentItem(this.get(1));
            }
         } catch (Exception e) {
         }

      } else {
         recipientName = "";
         WorldScreen.objectPool = new MailMessage();
         this.setTitle("escreveu pe\u00e7as");
         this.recipientField = new TextField("destinat\u00e1rio:", recipientName, 30, 0);
         this.senderNameField = new TextField("Nome:", "", 30, 0);
         this.mailBodyField = new TextField("Senha:", "", 180, 0);
         this.okCommand = new Command("determinar", 4, 1);
         this.cancelCommand = new Command("voltar", 3, 2);
         this.append(this.recipientField);
         this.append(this.senderNameField);
         this.append(this.mailBodyField);
         this.addCommand(this.okCommand);
         this.addCommand(this.cancelCommand);
         this.setCommandListener(this);
      }
   }

   /**
    * Builds a name field plus level and quality pop-ups whose choices come from searchLevels and
    * searchQualities.
    */
   private void buildSearchForm(String searchType) {
      this.searchType = searchType;
      this.setTitle(new StringBuffer().append("Pesquisar").append(this.searchType).toString());
      this.searchNameField = new TextField("", (String)null, 20, 0);
      this.levelGroup = new ChoiceGroup("", 4, this.searchLevels, null);
      this.qualityGroup = new ChoiceGroup("", 4, this.searchQualities, null);
      this.searchNameField.setLabel(new StringBuffer().append("Por favor insira").append(this.searchType).append("o nome do").toString());
      this.levelGroup.setLabel(new StringBuffer().append("Por favor seleccione").append(this.searchType).append("n\u00edvel").toString());
      this.qualityGroup.setLabel(new StringBuffer().append("Por favor seleccione").append(this.searchType).append("a qualidade do").toString());
      this.okCommand = new Command("determinar", 4, 1);
      this.cancelCommand = new Command("voltar", 3, 2);
      this.append(this.searchNameField);
      this.append(this.levelGroup);
      this.append(this.qualityGroup);
      this.addCommand(this.okCommand);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
   }

   /**
    * Item order is chat text, channel pop-up, attachment info, then the block checkboxes; a
    * failure while building is dropped and leaves a partial form.
    */
   private void buildChannelForm() {
      try {
         this.setTitle("canalizar falar");
         chatField = new TextField("Por favor insira os chats:", "", 180, 0);
         // Type 2 makes a multiple-choice group, one checkbox per entry of blockChannelNames.
         this.blockChannelGroup = new ChoiceGroup("canais de blindados", 2, blockChannelNames, null);
         infoItem = new StringItem("Adicionar informa\u00e7\u00f5es do artigo:", "?\n", 0);
         this.sendCommand = new Command("enviado imediatamente", 1, 1);
         this.addItemCommand = new Command("adicionar itens", 1, 2);
         this.addEmoticonCommand = new Command("Adicionar um emoticon", 1, 3);
         this.removeItemCommand = new Command("Remover adicionar", 1, 4);
         this.addPetCommand = new Command("Adicionar animais m\u00e1gicos", 1, 2);
         this.cancelCommand = new Command("cancelar", 2, 0);
         channelGroup = new ChoiceGroup("Selecionar os canais de bate-papo:", 4, channelNames, null);
         this.append(chatField);
         this.append(channelGroup);
         this.append(infoItem);
         // Restores the channel the user last used; it is set after the append, once the group is
         // on the form.
         channelGroup.setSelectedIndex(channelSelection, true);
         this.append(this.blockChannelGroup);
         // Checkboxes follow the stateCode bits in the order saveChannelFlags reads them: 2, 4, 8,
         // 1, 16.
         this.blockChannelGroup.setSelectedIndex(0, (GameState.stateCode & 2) == 2);
         this.blockChannelGroup.setSelectedIndex(1, (GameState.stateCode & 4) == 4);
         this.blockChannelGroup.setSelectedIndex(2, (GameState.stateCode & 8) == 8);
         this.blockChannelGroup.setSelectedIndex(3, (GameState.stateCode & 1) == 1);
         this.blockChannelGroup.setSelectedIndex(4, (GameState.stateCode & 16) == 16);
         this.addCommand(this.sendCommand);
         this.addCommand(this.addItemCommand);
         this.addCommand(this.addPetCommand);
         this.addCommand(this.cancelCommand);
         this.addCommand(this.addEmoticonCommand);
         this.addCommand(this.removeItemCommand);
         this.setCommandListener(this);
      } catch (Exception e) {
      }

   }

   /**
    * Inserts emoticon text at the caret saved when the picker opened; needs chatField from an open
    * chat or whisper form, since resetChatState sets it to null.
    */
   public static void insertChatText(String text) {
      chatField.insert(text, caretPosition);
   }

   /**
    * Sets the attachment back to none (slot and id -1) and drops the chat items and commands, so
    * nothing from this message carries into the next chat form.
    */
   private void resetChatState() {
      chatItemSlot = -1;
      chatItemId = -1L;
      chatItemExtra = null;
      chatField = null;
      this.sendCommand = null;
      this.addItemCommand = null;
      this.addEmoticonCommand = null;
      this.removeItemCommand = null;
      infoItem = null;
      chatChannel = -1;
   }

   /**
    * For kind 1 the field starts with the saved nickname so a refused name can be edited; kind 2
    * starts empty.
    */
   private void buildNameForm(String title, byte kind) {
      this.inputTitle = title;
      inputField = new TextField(this.inputTitle, kind == 1?PaperCreator.savedNickname:"", 18, 0);
      this.append(inputField);
      this.append("Por favor insira 2-12 Ingl\u00eas ou 2-6 caracteres");
      this.okCommand = new Command("determinar", 8, 1);
      this.cancelCommand = new Command("voltar", 2, 0);
      this.addCommand(this.cancelCommand);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
   }

   /**
    * Shared by nickname and pet-name modes: text must be non-empty and at most 12 by display
    * length, and the form stays open waiting for a reply.
    */
   private void handleNameSubmit(Command command, byte kind) {
      if(command == this.okCommand) {
         if(inputField.getString().trim().equals("") || inputField.getString().length() <= 0) {
            this.showTicker("Digite um apelido n\u00e3o pode estar vazio! Por favor, re-entrar!");
            return;
         }

         if(UiDrawUtil.displayLength(inputField.getString().trim()) > 12) {
            this.showTicker("Por favor insira um 2-12 de Ingl\u00eas ou 2-6 personagens!");
            return;
         }

         if(kind == 1) {
            // The nickname is saved and sent untrimmed, while the length check used the trimmed
            // text.
            PaperCreator.savedNickname = inputField.getString();
            GameLauncher request;
            (request = new GameLauncher(3033, 3033)).setText(PaperCreator.savedNickname);
            request.start();
            this.showTicker("Verificando a conta Por favor, aguarde ...");
            return;
         }

         // Kind 2 sends only while ItemPanel.renameTargetId is set; the trimmed name is kept in
         // pendingName for when a reply comes.
         if(kind == 2 && ItemPanel.renameTargetId != -1L) {
            GameLauncher request;
            (request = new GameLauncher(9026, 9026)).setLong(ItemPanel.renameTargetId);
            request.setText(inputField.getString().trim());
            request.start();
            ItemPanel.pendingName = inputField.getString().trim();
            this.showTicker("Por favor, aguarde[by nemo] ...");
            return;
         }
      } else if(command == this.cancelCommand) {
         // Cancel drops the saved nickname for either kind before closing.
         PaperCreator.savedNickname = null;
         GameCanvas.getInstance().popPanel();
      }

   }

   /**
    * Clears and fills the form as a whisper to one target, with the same commands as channel chat;
    * the target id is kept for the send.
    */
   public final void openWhisperForm(long targetId, String targetName) {
      this.setTitle("sussurre para falar");
      this.clearCommands();
      this.deleteAll();
      this.whisperTargetId = targetId;
      this.append(new StringBuffer().append("Destinat\u00e1rios:").append(targetName).toString());
      chatField = new TextField("Por favor insira os chats:", "", 180, 0);
      infoItem = new StringItem("Adicionar informa\u00e7\u00f5es do artigo:", "?\n", 0);
      this.sendCommand = new Command("enviado imediatamente", 1, 1);
      this.addItemCommand = new Command("adicionar itens", 1, 2);
      this.addEmoticonCommand = new Command("Adicionar um emoticon", 1, 3);
      this.removeItemCommand = new Command("Remover adicionar", 1, 4);
      this.addPetCommand = new Command("Adicionar animais m\u00e1gicos", 1, 2);
      // Cancel has priority 1 here and 0 in the channel form, which only changes where it appears
      // among the commands.
      this.cancelCommand = new Command("cancelar", 2, 1);
      this.append(chatField);
      this.append(infoItem);
      this.addCommand(this.sendCommand);
      this.addCommand(this.addItemCommand);
      this.addCommand(this.addPetCommand);
      this.addCommand(this.cancelCommand);
      this.addCommand(this.addEmoticonCommand);
      this.addCommand(this.removeItemCommand);
      this.setCommandListener(this);

      try {
         if(this.size() > 0) {
            // Item 0 is the recipient text, so item 1, the chat field, gets the focus.
            StartGame.display.setCurrentItem(this.get(1));
         }
      } catch (Exception e) {
      }

   }

   /**
    * Builds the password-change form; registerNameField holds the current password (prefilled from
    * accountPassword), oldPasswordField the new one and newPasswordField its repeat.
    */
   private void buildChangePasswordForm(boolean withAccountField) {
      this.setTitle("alterar senha");
      if(withAccountField) {
         this.accountField = new TextField("Por favor insira conta:", accountName, 16, 0);
      } else {
         this.accountField = null;
      }

      this.registerNameField = new TextField("Por favor insira a senha antiga:", accountPassword, 14, 65536);
      this.oldPasswordField = new TextField("Por favor insira uma nova senha (6-14 Ingl\u00eas, n\u00fameros ou sublinhado):", "", 14, 65536);
      this.newPasswordField = new TextField("Por favor, re-digite a nova senha (6-14 Ingl\u00eas, n\u00fameros ou sublinhado):", "", 14, 65536);
      this.okCommand = new Command("determinar", 8, 1);
      this.cancelCommand = new Command("voltar", 2, 0);
      if(withAccountField) {
         this.append(this.accountField);
      }

      this.append(this.registerNameField);
      this.append(this.oldPasswordField);
      this.append(this.newPasswordField);
      this.addCommand(this.cancelCommand);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
      // Focus goes to the first field left to fill: index 1 without an account field; with one,
      // index 2 if accountName is known or 0 if not.
      int focusIndex = 1;
      if(withAccountField) {
         if(accountName != null && !accountName.equals("")) {
            focusIndex = 2;
         } else {
            focusIndex = 0;
         }
      }

      StartGame.display.setCurrentItem(this.get(focusIndex));
   }

   /**
    * Like buildCustomFormPlain, then inserts the card and money groups at their positions and
    * listens for card changes.
    */
   private void buildCustomForm() {
      if(menuData != null) {
         this.setTitle(menuData.title);

         int i;
         EntryData entry;
         for(i = 0; i < menuData.steps.length; ++i) {
            entry = menuData.steps[i];
            switch(entry.kind) {
            case 6:
               this.append(new ChoiceGroup(entry.name, 4, entry.options, null));
               break;
            case 7:
               this.append(new DateField(entry.name, 1));
               break;
            case 8:
               this.append(new TextField(entry.name, entry.description, entry.value, entry.level));
               break;
            case 9:
               this.append(entry.name);
               break;
            default:
               break;
            }
         }

         this.refreshSubItems(true);

         for(i = 0; i < menuData.transitions.length; ++i) {
            ItemData transition = menuData.transitions[i];
            // Type 8 is STOP; priority i is what commandAction uses to look up transitions[i].
            this.addCommand(new Command(transition.label, 8, i));
         }

         this.setCommandListener(this);
      }
   }

   /**
    * With refresh true, creates both groups, shows the money types for card 0 and inserts the
    * groups; with false, swaps the money choices for the selected card.
    */
   private void refreshSubItems(boolean refresh) {
      String[] moneyTypes;
      if(refresh) {
         // The money list is made from the card's menuValues entry by UiDrawUtil.wrapText with ','
         // as the separator.
         moneyTypes = UiDrawUtil.wrapText(Settings.smallFont, menuValues[0], ',', 1000);
      } else {
         moneyTypes = UiDrawUtil.wrapText(Settings.smallFont, menuValues[this.cardTypeGroup.getSelectedIndex()], ',', 1000);
      }

      if(refresh) {
         this.cardTypeGroup = new ChoiceGroup(menuTitles[2], 4, menuOptions, null);
         this.moneyTypeGroup = new ChoiceGroup(menuLabels[2], 4, moneyTypes, null);
         // Card group goes in first, so the money position in menuLabels[1] must count the card
         // group as already present.
         this.insert(Integer.parseInt(menuTitles[1]) - 1, this.cardTypeGroup);
         this.insert(Integer.parseInt(menuLabels[1]) - 1, this.moneyTypeGroup);
         this.setItemStateListener(this);
      } else {
         // Only the choices change; the group stays at its position so form indexes in
         // commandAction stay valid.
         this.moneyTypeGroup.deleteAll();

         for(int i = 0; i < moneyTypes.length; ++i) {
            this.moneyTypeGroup.append(moneyTypes[i], null);
         }
      }

   }

   /**
    * Appends one item per step of kinds 6 to 9 and one command per transition; with no menuData
    * the form stays empty.
    */
   private void buildCustomFormPlain() {
      if(menuData != null) {
         this.setTitle(menuData.title);

         int i;
         EntryData entry;
         for(i = 0; i < menuData.steps.length; ++i) {
            entry = menuData.steps[i];
            switch(entry.kind) {
            case 6:
               this.append(new ChoiceGroup(entry.name, 4, entry.options, null));
               break;
            case 7:
               this.append(new DateField(entry.name, 1));
               break;
            case 8:
               this.append(new TextField(entry.name, entry.description, entry.value, entry.level));
               break;
            case 9:
               this.append(entry.name);
               break;
            default:
               break;
            }
         }

         for(i = 0; i < menuData.transitions.length; ++i) {
            ItemData transition = menuData.transitions[i];
            this.addCommand(new Command(transition.label, 8, i));
         }

         this.setCommandListener(this);
      }
   }

   /**
    * Builds the one-field form used by friend and guild-name modes with a hint text.
    */
   private void buildFriendForm(String title, String hint, short maxLen) {
      this.setTitle(title);
      inputField = new TextField(hint, "", 18, 0);
      this.append(inputField);
      this.append("Por favor insira um 2-12 de Ingl\u00eas ou 2-6 personagens!");
      this.okCommand = new Command("determinar", 8, 1);
      this.cancelCommand = new Command("voltar", 2, 0);
      this.addCommand(this.cancelCommand);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
   }

   /**
    * Makes the next buildChannelForm preselect channel index 3, which channelCodes maps to code 5.
    */
   public static void setChatTab(int tab) {
      channelSelection = 3;
   }

   /**
    * Reuses one Ticker when it exists, creating a new one after removeItemCommand has dropped it.
    */
   public final void showTicker(String message) {
      if(this.ticker == null) {
         this.ticker = new Ticker(message);
      } else {
         this.ticker.setString(message);
      }

      this.setTicker(this.ticker);
   }

   /**
    * Sets the text show(14) appends under the guild-name field.
    */
   public static void setGuildName(String name) {
      guildNameText = name;
   }

   /**
    * Fills the bid form: limits for the bid check, the bidder name and the current bid as text;
    * needs the items from show(16).
    */
   public static void setAuctionInfo(int minBid, int currentBid, String bidderName) {
      auctionMinBid = minBid;
      auctionLastBid = currentBid;
      auctionStatusItem.setText(bidderName);
      infoItem.setText(String.valueOf(currentBid));
   }

   /**
    * Rebuilds the block flags from the checkboxes: index 0 gives bit 2, 1 bit 4, 2 bit 8, 3 bit 1,
    * 4 bit 16; checking 0 and 3 gives 2 | 1 = 3.
    */
   private void saveChannelFlags() {
      GameState.levelCode = 0;
      GameState.levelCode = this.blockChannelGroup.isSelected(0)?(byte)(GameState.levelCode | 2):GameState.levelCode;
      GameState.levelCode = this.blockChannelGroup.isSelected(1)?(byte)(GameState.levelCode | 4):GameState.levelCode;
      GameState.levelCode = this.blockChannelGroup.isSelected(2)?(byte)(GameState.levelCode | 8):GameState.levelCode;
      GameState.levelCode = this.blockChannelGroup.isSelected(3)?(byte)(GameState.levelCode | 1):GameState.levelCode;
      GameState.levelCode = this.blockChannelGroup.isSelected(4)?(byte)(GameState.levelCode | 16):GameState.levelCode;
      // Request 7317 goes out only when the flags changed, and stateCode then takes the new value.
      if(GameState.levelCode != GameState.stateCode) {
         GameLauncher request;
         (request = new GameLauncher(7317)).setByte(GameState.levelCode);
         request.start();
         GameState.stateCode = GameState.levelCode;
      }

   }

   /**
    * Only mode 23 reacts, and only to the card group, by reloading the money choices.
    */
   public final void itemStateChanged(Item item) {
      switch(this.mode) {
      case 23:
         if(((Object)item).equals(this.cardTypeGroup)) {
            this.refreshSubItems(false);
         }
         break;
      default:
         break;
      }
   }

   private void handlePasswordForm(Command command) {
      // While passwordBusy is set, OK does nothing and cancel still closes.
      if(command == this.okCommand && !passwordBusy) {
         if(this.accountField != null && this.accountField.getString().equals("")) {
            this.showTicker("Voc\u00ea entra na conta n\u00e3o pode estar vazio! Por favor volte a entrar!");
            return;
         }

         if(this.registerNameField.getString().trim().equals("") || this.oldPasswordField.getString().trim().equals("") || this.newPasswordField.getString().trim().equals("")) {
            this.showTicker("Voc\u00ea digitar a senha n\u00e3o pode estar vazio, por favor volte a entrar!");
            return;
         }

         // Current password must be 6 to 14 by display length, new and repeat must match, and the
         // new one must also be 6 to 14.
         if(UiDrawUtil.displayLength(this.registerNameField.getString().trim()) > 14 || UiDrawUtil.displayLength(this.registerNameField.getString().trim()) < 6) {
            this.showTicker("Voc\u00ea digitar a senha antiga est\u00e1 incorreta, por favor volte a entrar!");
            return;
         }

         if(!this.oldPasswordField.getString().trim().equals(this.newPasswordField.getString().trim())) {
            this.showTicker("A senha digitada \u00e9 inconsistente, por favor volte a entrar!");
            return;
         }

         if(UiDrawUtil.displayLength(this.oldPasswordField.getString().trim()) < 6) {
            this.showTicker("N\u00e3o preenche os requisitos do comprimento da senha (6-14 caracteres), digite novamente!");
            return;
         }

         if(UiDrawUtil.displayLength(this.oldPasswordField.getString().trim()) > 14) {
            this.showTicker("N\u00e3o preenche os requisitos do comprimento da senha (6-14 caracteres), digite novamente!");
            return;
         }

         // Current and new passwords and the account may contain only ASCII digits and letters;
         // the checks run on untrimmed text.
         char[] oldChars = this.registerNameField.getString().toCharArray();

         int i;
         for(i = 0; i < oldChars.length; ++i) {
            char c;
            if(((c = oldChars[i]) < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
               this.showTicker("Voc\u00ea digitar a senha antiga est\u00e1 incorreta, por favor volte a entrar!");
               return;
            }
         }

         char[] newChars = this.oldPasswordField.getString().toCharArray();

         for(i = 0; i < newChars.length; ++i) {
            char c;
            if(((c = newChars[i]) < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
               this.showTicker("A senha s\u00f3 pode usar letras ou n\u00fameros, por favor volte a entrar!");
               return;
            }
         }

         if(this.accountField != null) {
            char[] accountChars = this.accountField.getString().toCharArray();

            for(i = 0; i < accountChars.length; ++i) {
               char c;
               if(((c = accountChars[i]) < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                  this.showTicker("A conta s\u00f3 pode usar letras ou n\u00fameros, por favor volte a entrar!");
                  return;
               }
            }
         }

         // With an account field the account, current, new and repeat are sent; without, the
         // stored accountName is kept and the three passwords are sent.
         if(this.accountField != null) {
            loginAccount = this.accountField.getString();
            StartGame.getGameLoop().sendWithTarget(this.accountField.getString(), this.registerNameField.getString(), this.oldPasswordField.getString(), this.newPasswordField.getString());
         } else {
            loginAccount = accountName;
            StartGame.getGameLoop().sendNamed(this.registerNameField.getString(), this.oldPasswordField.getString(), this.newPasswordField.getString());
         }

         // Keeps the new password and blocks more OK presses until passwordBusy is cleared.
         newPassword = this.oldPasswordField.getString();
         passwordBusy = true;
         this.showTicker("Por favor, aguarde[by nemo] ...");
      } else if(command == this.cancelCommand) {
         screen.popPanel();
      }

   }

   static {
      // Runs once at class load, so GameCanvas must be ready before InputForm is first used.
      screen = GameCanvas.getInstance();
      recipientName = "";
      menuTitles = null;
      menuLabels = null;
      menuOptions = null;
      menuValues = null;
      // Chat starts with no attachment and with the first channel selected.
      chatItemId = -1L;
      chatItemSlot = -1;
      chatItemExtra = null;
      channelSelection = 0;
      // Channel names line up with channelCodes, and block names with the checkbox order
      // saveChannelFlags reads.
      channelNames = new String[]{"\u00e1rea", "gr\u00eamio", "continente", "mundo"};
      blockChannelNames = new String[]{"\u00e1rea de m\u00e1scara", "blindagem Associa\u00e7\u00e3o", "blindagem equipe", "blindagem do mundo", "Blindado senha"};
      securityQuestions = new String[]{"Meu anivers\u00e1rio \u00e9 o dia?", "Eu estou onde?", "Qual \u00e9 o meu nome?", "Minha caixa postal \u00e9?", "Qual \u00e9 o n\u00famero de telefone?"};
      guildNameText = "";
      auctionStatusItem = null;
      auctionLastBid = 0;
      auctionMinBid = 0;
   }
}
